/*
 * Renders the application-provider page: a filter menu, big and small icon grids of providers, an
 * account-mapping form, and a form for adding a new SSO application. _jspInit must run first to
 * set up the fmt:message tag pool. _jspService rejects unsupported HTTP methods, then reads the
 * lists, counts and status messages that earlier request handling placed in request attributes,
 * and streams HTML and inline JavaScript through a buffered JspWriter. escapeJs guards some of the
 * values placed inside quoted JavaScript strings. State shared with the browser is kept in
 * localStorage under appType and appView. A status attribute shown in the top banner is cleared
 * from the request so the later form-status block does not show it again.
 */
package org.apache.jsp.adsf.jsp.iamapps;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.ads.fw.iamapps.handler.IAMAttributeHandler;

import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet for this page. The container calls _jspInit once, then _jspService once per request, and
 * finally _jspDestroy. The static sets and map below are shared by every instance and are filled
 * once, at class load.
 */
public final class IAMProviders_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * One factory shared by all instances. _jspInit uses it to reach the application's expression
   * factory, and _jspService uses it to get and release the per-request PageContext.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Paths of the included pages and fragments, each with a long value, returned by getDependants
   * so the container knows which other sources this page is built from.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Package imports, returned by getPackageImports so the container can resolve unqualified class
   * names these packages name.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  /**
   * Single-class imports, returned by getClassImports alongside the package set.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  /**
   * Pool of fmt:message tag handlers that take a key attribute and have no body. It is created in
   * _jspInit, borrowed and returned in _jspx_meth_fmt_message_0, and released in _jspDestroy, so
   * it lives exactly as long as this servlet instance.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key_nobody;

  /**
   * Set once per servlet instance in _jspInit from the application's JSP context.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Obtained in _jspInit from the servlet config, at the same time as the tag pool.
   */
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  static {
    // Initial capacity 5 matches the five entries put below. The map is filled once, when the
    // class loads.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(5);
    _jspx_dependants.put("/adsf/jsp/common/FormStatus.jsp", 1507644414000L);
    _jspx_dependants.put("/adsf/jsp/common/jspf/TagLibImports.jspf", 1507644414000L);
    _jspx_dependants.put("/adsf/jsp/common/jspf/CommonImports.jspf", 1507644414000L);
    _jspx_dependants.put("/adsf/jsp/common/components/DialogBox.jspf", 1507644414000L);
    _jspx_dependants.put("/adsf/jsp/iamapps/jspf/AccountMapping.jspf", 1507644414000L);
  }

  static {
    // Filled once at class load. The set object returned by getPackageImports is this same set.
    _jspx_imports_packages = new java.util.HashSet<java.lang.String>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("com.calvodex.ads.fw.iamapps.handler");
    _jspx_imports_packages.add("com.calvodex.ads.fw.i18n");
    _jspx_imports_packages.add("org.json");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_packages.add("javax.servlet.http");
  }

  static {
    // Filled once at class load in the same way, for imports that name a single class.
    _jspx_imports_classes = new java.util.HashSet<java.lang.String>();
    _jspx_imports_classes.add("java.util.ArrayList");
    _jspx_imports_classes.add("java.util.Properties");
    _jspx_imports_classes.add("java.util.Iterator");
    _jspx_imports_classes.add("java.util.List");
    _jspx_imports_classes.add("java.util.Hashtable");
    _jspx_imports_classes.add("com.calvodex.ads.fw.i18n.I18N");
    _jspx_imports_classes.add("java.util.Locale");
    _jspx_imports_classes.add("java.util.ResourceBundle");
    _jspx_imports_classes.add("java.util.HashMap");
    _jspx_imports_classes.add("com.calvodex.ads.fw.util.CommonUtil");
  }

  /**
   * Returns the static map itself, so every caller sees the same shared instance.
   */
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
   * Must run before any request is served, because _jspx_meth_fmt_message_0 borrows from the tag
   * pool created here. All three fields are read from this servlet's config.
   */
  public void _jspInit() {
    _jspx_tagPool_fmt_message_key_nobody = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * Frees the pooled tag handlers. No request may render the new-app heading after this, since the
   * pool is then released.
   */
  public void _jspDestroy() {
    _jspx_tagPool_fmt_message_key_nobody.release();
  }

  // Escapes a value so it can be written inside a quoted JavaScript string literal
  private static String escapeJs(String value) {
    // Builds the result one character at a time. The initial capacity is the input length, and the
    // buffer grows when escapes lengthen it. The input must not be null: every caller passes a
    // non-null filterType or checks for null first. Example: the input a'b<c becomes a\'b\x3cc.
    StringBuilder sb = new StringBuilder(value.length());
    // Each char is handled on its own, so the order of the cases does not matter. Chars not
    // listed, including both halves of a surrogate pair, are copied unchanged.
    for (char c : value.toCharArray()) {
      switch (c) {
        // A backslash is doubled so it is not read as the start of an escape once the output sits
        // inside a quoted JavaScript string.
        case '\\': sb.append("\\\\"); break;
        // Both quote kinds are escaped, so the result fits inside either single- or double-quoted
        // JavaScript strings.
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        // Raw line breaks would end a JavaScript string literal, so CR and LF become their escape
        // sequences.
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        // Angle brackets become hex escapes, so text such as </script> in the value cannot end the
        // enclosing script element. The browser still reads the escaped value as the same
        // characters.
        case '<': sb.append("\\x3c"); break;
        case '>': sb.append("\\x3e"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Renders the whole page in one pass. It reads request attributes set before this page runs,
   * writes markup and scripts in document order, and hands any failure to the page's exception
   * handling. Required inputs are a non-null Long configAppCount, a non-null CATEGORY array, APPS
   * and countOfApps objects, and at least one provider from IAMAppHandler.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Only GET, POST and HEAD are served. An ERROR dispatch passes with any method so error pages
    // can still render here. Example: a PUT request gets a 405 before any output is written.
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
      // Set before the writer is obtained. No charset is given here.
      response.setContentType("text/html");
      // Arguments: no error-page URL, a session is required, an 8192-byte buffer, and autoflush
      // on. Buffering lets the catch block below discard partial output if the response is not yet
      // committed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

out.write("\n<html>\n\n");
out.write("  \n\n\n\n\n\n\n\t\n\n<head>\n<script type=\"text/javascript\" src=\"adsf/js/common/jquery/jquery-1.8.1.min.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/ADSUtil.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/components/DialogBox.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/IAMApps.js\"></script>\n");

	// Provider list for the icon grids. It is used in the loops below without a null check, so a
	// null APPS attribute fails there even though the counts below accept null.
	JSONArray providers = (JSONArray) request.getAttribute("APPS");
	JSONArray categories = (JSONArray) request.getAttribute("CATEGORY");
	// Unboxing a missing attribute throws NullPointerException, so this attribute must always be
	// set as a Long.
	long configappsCount = (Long) request.getAttribute("configAppCount");
	// Must hold the keys all, pwdsync and sso, plus configured when configFlag is true. org.json
	// get throws JSONException for a missing key.
	JSONObject countOfApps = (JSONObject) request.getAttribute("countOfApps");
	// Both counts equal the provider array length, or 0 when APPS is absent. count feeds the
	// hidden pagination text and appCount feeds the filter label.
	int count = providers != null ? providers.length() : 0;
	long appCount = providers != null ? providers.length() : 0L;
	// Localized strings for this request. Keys read from provider and category data are also
	// translated through this bundle.
	ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
	// JavaScript source text, written unquoted into eval(...) further down, so it must be a valid
	// JavaScript expression.
	String jsRb = I18N.getInstance().getJSBundle(request);
	JSONObject ADAttributesDetails = IAMAttributeHandler.getProductAttributes();
	ADAttributesDetails.getJSONObject("DISPLAY");
	// Attribute names keyed by LDAP entry. The values fill both the ADAttributes script array and
	// the attribute drop-down of the account-mapping form.
	JSONObject ADAttributesLDAPN = ADAttributesDetails.getJSONObject("LDAP");
	// Both stay empty, so they print as {} inside the JSON.parse calls in the head script.
	JSONObject accMappingDetails = new JSONObject();
	JSONObject attributeRepository = new JSONObject();
	// Boolean.parseBoolean returns false for null, so a missing attribute turns custom-method
	// handling off.
	boolean isCustomMethodAvailable = Boolean.parseBoolean((String) request.getAttribute("ENABLE_CUSTOM_METHOD_VALIDATION"));
	boolean configFlag = false;
	// Falls back to all when the appType parameter is absent. Example: ?appType=sso gives sso, and
	// no parameter gives all.
	String filterType = request.getParameter("appType") != null ? request.getParameter("appType") : "all";
	// Stores the filter in localStorage before the head scripts load. The configured filter is
	// left out here because it may be reset to all just below.
	if(!filterType.equals("configured")) {
		out.write("<script>localStorage.setItem('appType','");
		out.print(escapeJs(filterType));
		out.write("');</script>");
	}
	// The configured entry in the filter menu appears only when at least one app is configured.
	if(configappsCount > 0L) {
		configFlag = true;
	} else if(filterType.equals("configured")) {
		out.write("<script>//filterApp('configured','all');</script>");
		filterType = "all";
	}
	String customMethod = null;
	// The name is read only when validation is enabled. Otherwise customMethod stays null and the
	// closing script receives the text null.
	if(isCustomMethodAvailable) {
		customMethod = (String) request.getAttribute("CUSTOM_METHOD_NAME");
	}
	// The filter title key comes from the filter value. Example: sso gives ads.iamapps.title.sso,
	// translated at document-ready time.
	String selectedType = "ads.iamapps.title." + filterType;
	String categoryName = null;
	// Reassigned for each entry in the SSO category loop.
	JSONObject category = new JSONObject();

      out.write('\n');
out.write(" \n<link rel=\"stylesheet\" type=\"text/css\" href=\"styles/adsf/flat/Style.css\">\n\n");
      // appType is the escaped filter value. Client scripts and the filter links pass it to
      // filterApp.
      out.write("  \n\n<script> \nvar appType =  '");
      out.print(escapeJs(filterType));
      out.write("';\n//var filterType = appType=='all'?'");
      out.print(i18n.getString("ads.iamapps.title.iam_apps"));
      out.write("':'");
      out.print(i18n.getString("ads.iamapps.title.iam_apps"));
      out.write("'; //No I18N\nvar filterType = '';\nvar appCount= '(");
      // The count is wrapped in parentheses as a string. Example: 12 providers give '(12)', which
      // is later appended to the localized filter title.
      out.print(appCount);
      out.write(")';\nif(appType == 'all')\n{\n\tfilterType='");
      out.print(i18n.getString("ads.iamapps.title.iam_apps"));
      out.write("';\t\n}\nelse if(appType=='pwdsync')\n{\n\tfilterType='");
      out.print(i18n.getString("ads.iamapps.title.sync_apps"));
      out.write("';\n}\nelse if(appType=='sso')\n{\n\tfilterType='");
      out.print(i18n.getString("ads.iamapps.title.sso_apps"));
      out.write("';\n}\nelse \n{\n\tfilterType='");
      out.print(i18n.getString("ads.iamapps.title.configured_apps"));
      out.write("';\n}\nfilterType = appType;\nif(localStorage.getItem('appType') == undefined)\n{\nlocalStorage.setItem('appType',appType); //No I18N\n}\nelse{\n\tlocalStorage.setItem('appType',appType); //No I18N\n}\nif(localStorage.getItem('appView') == undefined){\nlocalStorage.setItem('appView',true); //No I18N\n}\nvar jsRb = eval(");
      out.print(jsRb);
      out.write(");\nvar accMapDetails=JSON.parse('");
      // Prints {} because the object is never filled, so JSON.parse yields an empty object.
      out.print(accMappingDetails);
      out.write("');\nvar attributeRepository=JSON.parse('");
      out.print(attributeRepository);
      out.write("');\nvar ADAttributes=new Array();\nadsjQuery('#users_Note').html(jsRb.adssp_config_admin_tools_pwd_sync_sync_agent);\nvar fingerprint = '");
      // The fingerprint is escaped when present. When absent, out.print of a null String writes
      // null, so the browser variable holds the text null.
      String samlFingerprint = (String) request.getAttribute("SAML_FINGERPRINT");
      out.print(samlFingerprint != null ? escapeJs(samlFingerprint) : null);
      out.write("';\n</script>\n\n\n<script type=\"text/javascript\">\n\n$(document).ready(function(){\nlocalStorage.setItem('appType',appType);   //No I18N\nif(filterType!=null)\n  {  \n\tfilterType = '");
      // Example: with filterType pwdsync and 7 providers, the label becomes the translation of
      // ads.iamapps.title.pwdsync followed by (7).
      out.print(i18n.getString(selectedType));
      out.write("' + appCount;\n  $('#selectedFilter').html(filterType); //No I18N\n  $('#filterApps').attr('title',filterType);//No I18N\n  $('#selectedFilter').attr('value',filterType); //No I18N\n  $('#selectedFilter').text(filterType); //No I18N\n  }\n\n$('.fwIAMParentHolder').on('click',function(event){ //No I18N\n  \n\n  if($('#categories').is(':visible')){\n    if($(event.target).parents('.con-head-filter').size()==0)\n    $('#categories').hide(); //No I18N\n  }\n});\n\nvar filterBtn = $('#filterApps'); //No I18N\nif(filterBtn!=null)filterBtn.click(function(){\n  $('#categories').toggle(); //No I18N\n}\n);\n});\n\n\n</script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/AccountMapping.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/AppsHandler.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/components/icheck.min.js\"></script>\n<link rel=\"stylesheet\" href=\"styles/adsf/common/jquery.mCustomScrollbar.css\" />\n<script type=\"text/javascript\" src=\"adsf/js/common/components/jquery.mCustomScrollbar.concat.min.js\"></script>\n");
      out.write("\n</head>\n\n<body>\n\n\n\n\n\n<div class=\"fwIAMParentHolder\" id=\"IAMContent\">\n\n");
 // The banner shows when either status is set, and success wins when both are. The status value
 // becomes a CSS class prefix exactly as spelled, giving sucessMsg or FailureMsg.
 if(request.getAttribute("sSTATUS")!=null || request.getAttribute("eSTATUS")!=null){ 
			String status="sucess";
			String msg="sSTATUS";
			if(request.getAttribute("sSTATUS")==null)  { 
				status="Failure";
				msg="eSTATUS";
			}
		
      out.write("\n    <center>\n      <table width=\"80%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" id=\"statusTable\"  style=\"border-collapse:separate;\" class=\"");
      out.print(status);
      out.write("Msg fntSize fntFamily\">\n        <tbody><tr>\n          <td width=\"20\"><div class=\"");
      out.print(status);
      out.write("Icon\"></div></td>\n          <td align=\"center\">&nbsp;&nbsp;");
      // The attribute holds a resource key, not text, and is translated here.
      out.print(i18n.getString((String)request.getAttribute(msg)));
      out.write("</td>\n          <td align=\"right\"><div onclick=\"hideStatus()\" class=\"divCloseBtn\"></div></td>\n        </tr></tbody>\n      </table>\n    </center>\n    ");
 // Setting the attribute to null removes it. Because of this, the form-status block below does not
 // show the same message again. Example: with both set, the banner shows sSTATUS and FORM_STATUS
 // later shows eSTATUS.
 request.setAttribute(msg,null);
		} 
      out.write("\n\n  <div class=\"fwIAMHeader clearfix\">\n    <div class=\"passwordSyncIcon fl\"> </div>\n    <div class=\"fwIAMHeader-title fl\">\n      <h1>");
      out.print(i18n.getString("ads.iamapps.title.pwd"));
      out.write(" <span class=\"adscommon-textcolor\">");
      out.print(i18n.getString("ads.iamapps.title.synchronizer_sso"));
      out.write("</span></h1>\n      <p>");
      out.print(i18n.getString("ads.iamapps.title.integrate_components"));
      out.write("</p>\n    </div>\n\n   \n  </div>\n\n\n\n\n\n  <div class=\"fwIAMWrapper\">  \n    <div class=\"fwAppsHeader\">\n    ");
      out.write("\n<div class=\"adsfntFamily adsfntSize adsgrayfont\" id=\"MsgBox\" style=\"display:none\">\n\t<div class=\"adspopUpTopBand adspadding5\" onmousedown=\"DialogBox.captureDialog();\" onmouseup=\"DialogBox.releaseDialog();\">\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeDiv\" onclick=\"DialogBox.close('MsgBox')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adsmargin10\">\n\t\t<div class=\"adsinlineAndBlock adsflLeft adspadding5\">\n\t\t\t<div id=\"MsgIcon\"></div>\n\t\t</div>\n\t\t<div class=\"adsinlineAndBlock adsflLeft adsValignTop\"  style=\"width:275px;\">\n\t\t\t<span class=\"adsfontSize12 adsblackFnt adsblockElement\">\n\t\t\t\t<strong id=\"MsgHead\"></strong>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement adsfontSize11\" style=\"padding:10px 0\">\n\t\t\t\t<p id=\"MsgContent\"></p>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement\">\n\t\t\t\t<span id=\"MsgButtons\" class=\"adsflLeft adsblockElement\"></span>\n\t\t\t</span>\n\t\t</div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n</div>\n<div id=\"POPUP_BOX\" class=\"adsSmallPopupDivWithoutWidth adsfntFamily adsfontSize11 adsgrayFont\" style=\"display:none;width:450px;\">\n");
      out.write("\t<div id=\"DRAG\" class=\"adspopUpTopBand adspadding5\">\n\t\t<b><span id=\"POPUP_HEAD\"></span></b>\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeConfirm\" onclick=\"DialogBox.close('POPUP_BOX');\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adspadding10\" style=\"font-weight:100px;\" id=\"POPUP_CONTENT\">\n\t\t");
      out.write("\n\t</div>\n</div>\n");
      out.write("\n     <div class=\"con-head-search fl\">\n        <!--<span class='magnifying-glass'></span>-->\n\t\t<input type=\"text\" class=\"\" value=\"\" name='search-string' autofocus=\"autofocus\" style=\"margin:4px 0 0 -5px;\" onkeyup=\"searchProviders()\" id=\"providerSearchBox\" name=\"providerSearchBox\" placeholder=\"Search...\" >\n        <!-- <input type=\"text\" id=\"providerSearchBox\" class=\"text-search\" onsearch=\"searchProviders()\" value=\"\" name=\"providerSearchBox\" placeholder=\"Search...\" > -->\n\t\t  \n      </div>\n     <!-- <div class=\"con-head-search fl\">\n         <span id=\"SEARCH_ICON\" class='magnifying-glass' onclick=\"toggleSearchBar()\"></span>\n         <input type=\"text\" class=\"fwIAMHeader-search-box cleara\" name='search-string' value=\"\" onkeyup=\"searchProviders()\" id=\"providerSearchBox\" name=\"providerSearchBox\" placeholder=\"Search...\" >\n      </div>-->\n\n      \n\n\n      <div class=\"con-head-right fr\">\n        \n        <div class=\"con-head-filter fl\">\n          <div class=\"droppingdown filter clearfix wrapper\" name=\"filter\" id=\"filterApps\" title=\"\"> \n");
      out.write("\t\t\t<span class=\"filter-icon fl\"></span>\n            <label class=\"fl fwshowSelectedFilter\" id=\"selectedFilter\" value=\"\" style=\" margin:-2px -2px 0 3px;\" ></label>\n            <span class=\"drop-icon fr\" style=\"margin:8px -14px 0 0px;\"></span> \n\t\t  </div>\n          <div class=\"drop-down-filter\" id=\"categories\" name=\"filter\" >\n            <ul style=\"display:none;\">\n              <li>\n                <input type=\"text\" class=\"inbox-src inbox-wid4\">\n              </li>\n            </ul>\n            <ul class=\"filter-overflow\">\n\t\t\t\t<li> <div class=\"drop-icon-filter fl \"></div> <a href=\"#\" onclick=\"filterApp(appType,'all')\" title=\"");
      out.print(i18n.getString("ads.iamapps.title.iam_apps"));
      out.write('"');
      out.write('>');
      out.print(i18n.getString("ads.iamapps.title.iam_apps"));
      out.write('(');
      // Each menu entry shows its count from countOfApps, so a missing key ends the page with
      // JSONException.
      out.print(countOfApps.get("all"));
      out.write(")</a></li>\n\t\t\t\t");
 // configFlag is true only when configAppCount was above zero.
 if(configFlag){ 
      out.write("\n\t\t\t\t<li><div class=\"drop-icon-filter fl \"></div><a href=\"#\" onclick=\"filterApp(appType,'configured')\" title=\"");
      out.print(i18n.getString("ads.iamapps.title.configured_apps"));
      out.write('"');
      out.write('>');
      out.print(i18n.getString("ads.iamapps.title.configured_apps"));
      out.write('(');
      out.print(countOfApps.get("configured"));
      out.write(")</a></li>\n\t\t\t\t");
} 
      // The password-sync entry is always shown, and its count comes from the pwdsync key.
      out.write("\n                <li> <div class=\"drop-icon-filter fl droppingdownPwd\"></div><a href=\"#\" onclick=\"filterApp(appType,'pwdsync')\" title=\"");
      out.print(i18n.getString("ads.iamapps.title.sync_apps"));
      out.write('"');
      out.write('>');
      out.print(i18n.getString("ads.iamapps.title.sync_apps"));
      out.write('(');
      out.print(countOfApps.get("pwdsync"));
      // Hovering over this item opens the category submenu through the mouseover handlers at the
      // end of the page.
      out.write(")</a></li>\n\t\t\t\t<li><div class=\"droppingdownSSO\"> <div class=\"fw-left-drop-icon fl\" id=\"ssoArrowDiv\"></div><a href=\"#\" onclick=\"filterApp(appType,'sso')\" title=\"");
      out.print(i18n.getString("ads.iamapps.title.sso_apps"));
      out.write("\"> <div class=\"\" id=\"\" style=\"color:#676767; text-decoration:none;\"  title=\"");
      out.print(i18n.getString("ads.iamapps.title.sso_apps"));
      out.write('"');
      out.write('>');
      out.print(i18n.getString("ads.iamapps.title.sso_apps"));
      out.write('(');
      out.print(countOfApps.get("sso"));
      out.write(")</div></a>\n\t\t\t\t\t<div id=\"droppingdownssocategory\" class=\"droppingdownapps-filter\" style=\"display:none\">\n\t\t\t\t\t\t  <ul>\n\t\t\t\t\t\t  ");
 // One submenu row per SSO category. categories must be non-null, and each entry needs
 // CATEGORY_NAME and DISPLAY_NAME strings and an APP_COUNT.
 for(int i=0; i<categories.length(); i++){category=categories.getJSONObject(i); 
      out.write("\n\t\t\t\t\t\t  <li >\n\t\t\t\t\t\t  ");
 // The current filter gets a check mark. Example: appType=saas matches a category named saas, and
 // only that row is marked while the others get a spacer.
 if(filterType.equals(category.getString("CATEGORY_NAME"))){ 
      out.write("\n\t\t\t\t\t\t\t<span class=\"fl\" style=\"margin-left:-3px; color: \" >&#10003;</span>\n\t\t\t\t\t\t\t<a href=\"#\" style=\"margin-left:5px;\" onclick=\"filterApp(appType,'");
      out.print( category.getString("CATEGORY_NAME"));
      out.write("')\" title=\"");
      out.print( category.getString("DISPLAY_NAME"));
      out.write('"');
      out.write('>');
      out.print( category.getString("DISPLAY_NAME"));
      out.write('(');
      out.print(category.get("APP_COUNT"));
      out.write(")</a>\n\t\t\t\t\t\t  ");
}else{ 
      // Unselected rows get a spacer in place of the check mark, so the names line up with the
      // marked row.
      out.write("\n\t\t\t\t\t\t\t<span style=\"margin-left:10px;\"></span>\n\t\t\t\t\t\t\t<a href=\"#\"  onclick=\"filterApp(appType,'");
      out.print( category.getString("CATEGORY_NAME"));
      out.write("')\" title=\"");
      out.print( category.getString("DISPLAY_NAME"));
      out.write('"');
      out.write('>');
      out.print( category.getString("DISPLAY_NAME"));
      out.write('(');
      out.print( category.get("APP_COUNT"));
      out.write(")</a>\n\t\t\t\t\t\t  ");
} 
      out.write("\t\t\t\t\t  \n\t\t\t\t\t\t  </li>\n\t\t\t\t\t\t  ");
}
      // The view toggle checkbox drives which grid is shown. The state is kept in localStorage
      // under appView by the script near the end.
      out.write("\n\t\t\t\t\t\t</ul>\n\t\t\t\t\t  </div>\n\t\t\t\t\t</div>\n\t\t\t\t</li>\t\t\t \n            </ul>\n          </div>\n\t\t\n        </div>\n        \n        <div class=\"fwIAMToggleView \" >\n          <input type=\"checkbox\" id=\"c1\" checked=\"checked\" class=\"css-checkbox\" />\n          <label for=\"c1\" class=\"css-label lite-green-check\"></label>\n        </div>\n\n\n        <div class=\"adscommon-bgcolor fwAccLink fl\" onclick=\"pop('accMap')\">\n        <div class=\"fwIAMSettingsIconImg\"></div>\n        ");
      out.print(i18n.getString("ads.iamapps.title.account_mapping"));
      out.write("\n        </div>\n\n\n        <div class=\"fwIAMPagination fl\" style=\"display:none;\">\n          <ul>\n            <li>1 - ");
 // Shows the first page as at most 14 items. Example: count 20 gives 1 - 14 of 20, and count 5
 // gives 1 - 5 of 5. The block is rendered hidden.
 if(count >= 14)
				out.write("14");
			else
				out.print(count);
				
      out.write(" of ");
      out.print(count);
      out.write("</li>\n            <li> <a href=\"#\" class=\"con-head-prev fl\"></a> </li>\n            <li> <a href=\"#\" class=\"con-head-next fl\"></a> </li>\n          </ul>\n        </div>\n      </div>\n\n\n \n   \n\n    </div>\n    <!-- Alert for No results -->\n    \n    \n   <!--  <div class=\"fwIAMSubHeader clearfix\" style=\"font-size:14px;font-weight:bold;color:#989898;height:20px;margin:4px;\">\n    \n    <div class=\"fwIAMSubHeader-title fl\">\n      <h1>");
      out.print(i18n.getString("ads.iamapps.title.pwd"));
      out.write(" <span class=\"adscommon-textcolor\">");
      out.print(i18n.getString("ads.iamapps.title.sso_apps"));
      out.write("</span></h1>\n      \n    </div>\n\n   \n  </div> -->\n\n  <div class=\"agentNotes\">\n    <div class=\"agentNote\">\n      <p style=\"font-size:11px\"><strong class=\"red\">");
      out.print(i18n.getString("ads.iamapps.title.important"));
      out.write("&nbsp;:&nbsp;</strong>");
      out.print(i18n.getString("ads.config.admin_tools.pwd_sync.sync_agent"));
      out.write("&nbsp;<a target=\"_blank\" href=\"");
      // The guide link is relative to BASE_URL. A missing attribute prints null in its place.
      out.print((String)request.getAttribute("BASE_URL"));
      out.write("/admin-guide/Configuration/Self-Service/password-sync-agent-native-password-reset.html\" >");
      out.print(i18n.getString("ads.iamapps.title.learn_more"));
      out.write("</a></p>\n  </div>\n    </div>\n\n    \n    <div class=\"alert-one clearfix\" id=\"empty_alert1\" style=\"display:none\">\n      <p class=\"fl\"><span class=\"fwErrorAlert fl\"></span>");
      out.print(i18n.getString("ads.iamapps.alert.no_result_search"));
      out.write("</p>\n    </div>\n\t\n<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"left\" width=\"100%\" id=\"notesTableId\" style=\"display:none;\">\n  \n</table>\n\n    ");
 // Both icon grids iterate this same array, so it must be non-null here.
 JSONArray curProviders = null; 
						curProviders = providers;
				
      out.write("\n    <div class=\"con-box big-icon\" id=\"providersBig\" name=\"providersBig\">\n      <ul class=\"ul-bigicon\">\n      ");
 // Large-icon grid. The Active Directory entry is skipped by its display key, so it never gets a
 // tile. Each provider needs DISPLAY_NAME, an int APP_ID, APP_NAME and ICON_STYLE.
 for(int i=0; i<curProviders.length(); i++){ JSONObject provider=curProviders.getJSONObject(i); 
      				String dispName = provider.getString("DISPLAY_NAME"); 
      				if(!dispName.equals("ads.domain_user.link_acc.multiplatform_accounts.active_directory")) { 
			
      out.write("\n        <a href=\"javascript:loadConfig('");
      // Clicking the tile calls loadConfig with the numeric id and the app name, both as quoted
      // strings.
      out.print(provider.getInt("APP_ID") );
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(provider.getString("APP_NAME"));
      out.write("')\">\n\n        <li>");
 // COUNT is optional, and a badge appears only when the provider has it.
 if(provider.has("COUNT")) { 
      out.write("<span class=\"fr highlight-server\">");
      out.print(provider.get("COUNT"));
      out.write("</span>");
} 
      out.write("<span class='bg-ico fw");
      // The CSS class is built from the style. Example: ICON_STYLE X gives fwXBig.
      out.print(provider.getString("ICON_STYLE"));
      out.write("Big'></span>\n        <span class=\"bg-line\">\n          <p>");
      // DISPLAY_NAME is a resource key, translated here.
      out.print(i18n.getString(dispName));
      out.write("</p>\n        </span>\n        </li>\n        </a>\n        ");
} 
				}
			
      out.write("\n      </ul>\n    </div>\n\n\n    <div class=\"con-box small-icon\" id=\"providersSmall\" name=\"providersSmall\" style=\"display:none;\">\n      <ul class=\"ul-smlicon\">\n         ");
 // Small-icon grid with the same filter and fields. It starts hidden, and the checkbox script
 // toggles both grids so only one is visible at a time.
 for(int i=0; i<curProviders.length(); i++){ JSONObject provider=curProviders.getJSONObject(i); 
      				String dispName = provider.getString("DISPLAY_NAME"); 
      				if(!dispName.equals("ads.domain_user.link_acc.multiplatform_accounts.active_directory")){ 
			
      out.write("\n        <a href=\"javascript:loadConfig('");
      out.print(provider.getInt("APP_ID") );
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(provider.getString("APP_NAME"));
      out.write("')\" class=\"smlico-atag\">\n          <li>\n            ");
 if(provider.has("COUNT")) { 
      out.write("<span class=\"fr highlight-server\">");
      out.print(provider.get("COUNT"));
      out.write("</span>");
} 
      out.write("\n            <span class=\"sml-ico fwIAMSmall");
      // Example: ICON_STYLE X gives the class fwIAMSmallX.
      out.print(provider.getString("ICON_STYLE"));
      out.write("\"></span>\n          </li>\n          <p>");
      out.print(i18n.getString(dispName));
      out.write("</p>\n        </a> \n        ");
} 
				}
			
      out.write("\n\n      </ul>\n    </div>\n\n    \n    <div class=\"alert-one clearfix\" id=\"empty_alert1\" style=\"display:none\">\n      <p class=\"fl\"><span class=\"fwErrorAlert fl\"></span>");
      out.print(i18n.getString("ads.iamapps.alert.no_result_search"));
      out.write("</p>\n    </div>\n\n    \n\n\n    <div class=\"fwIAMSubHeader clearfix\" style=\"font-size:14px;font-weight:bold;color:#989898;margin:4px;\">\n    </div>\n\n\n   \n\n    \n    \n    \n    ");

      out.write('\n');
      out.write('\n');

	// Each LDAP attribute name is pushed into the ADAttributes script array declared in the head.
	// The push runs in the order of the object's key iterator.
	Iterator<String> keysforJS = ADAttributesLDAPN.keys();
	// The full provider list, independent of the current filter. It fills the account-mapping
	// provider menu and picks that form's initial provider.
	JSONArray allapps=IAMAppHandler.getProviders("all");
	while(keysforJS.hasNext()) {
		String objKey=keysforJS.next();

      out.write("\n<script>ADAttributes.push(\"");
      out.print(ADAttributesLDAPN.getString(objKey));
      out.write("\");</script>\n");

}

      // Posts the mapping to updateAccMappingDetails. Clicks inside the overlay go to
      // accLinkClick.
      out.write("\n\n\n<div class=\"fwHideLayer\" id=\"accMap\" style=\"display:none;\" onclick=\"accLinkClick(event)\">\n\n      <form name=\"accountMapping\" action=\"IAMAction.do?methodToCall=updateAccMappingDetails&selectedTab=configuration&selectedTile=IAMApps\" method=\"POST\">\n      <div class=\"acc-mapping-pop\">\n\n      ");
      out.write("\n<html>\n<head>\n");
      out.write("\n\n<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\n\n");
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write("\n\n\n\n");
      out.write('\n');
      out.write('\n');
      out.write("\n\n\n\n\n\n\n\n\n");
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write("\t  \n<script language=\"JavaScript\" src=\"adsf/js/common/AjaxUtil.js\" type=\"text/javascript\"></script>\n");
 
			// Form-status block. The first message found wins in the order error, warning,
			// success, and each assignment inside a condition keeps the message it found.
			String message = null; 
			String statusStyle=null;
			String iconStyle=null;
			String messageType=null;
			// When none is set, message, statusStyle and iconStyle stay null. The class attributes
			// below then receive the text null.
			if((message = (String)request.getAttribute("eSTATUS")) != null){
				 statusStyle="adserrorStatusMsg";
				 iconStyle="adsfailureSmallIcon";
			}else if((message = (String)request.getAttribute("wSTATUS")) != null)
			{
				 statusStyle="adswarningStatusMsg";
				 iconStyle="adswarningSmallIcon";
			}else if((message = (String)request.getAttribute("sSTATUS")) != null)
			{
				 statusStyle="adssuccessStatusMsg";
				 iconStyle="adssuccessSmallIcon";
			}
			
			
      out.write("\n<script type=\"text/javascript\">\n    var msg=decodeURIComponent('");
      // The message is escaped, then URL-decoded in the browser. The script then turns &quot; into
      // a quote and + into a space. Example: Saved+ok shows as Saved ok.
      out.print(message != null ? escapeJs(message) : null);
      out.write("');\n    msg = msg.split('&quot;').join('\\'');\n    msg = msg.split('+').join(' ');\n    $('#message').html(msg);//No I18N\n</script>\n");
      out.write("\t\n</head>  \n\t<div class=\"");
      out.print(statusStyle);
      out.write(" adsfntFamily adsfontSize11\" id=\"FORM_STATUS\" style=\"display:none;\">\n\t\t<div id=\"icon\" FW=\"STATUS_ICON\" class=\"adsflLeft ");
      out.print(iconStyle);
      // The status shows only when msg is neither empty nor the text null, which is what a null
      // message prints above. A 5000 ms interval then slides it up.
      out.write("\" ></div>\n\t\t<div class=\"adsflLeft\" align=\"center\" style=\"width:350px; padding-left:10px;\" id=\"message\"></div>\n\t\t<div class=\"adsflRight adspopupDivClose\" onclick=\"AjaxUtil.slideUp('FORM_STATUS')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t\n\t<div class=\"adsloadingPopupDiv adsfntFamily adsfntSize\" id=\"FORM_LOADING\" style=\"left: 42%;border-style:none solid solid;border-radius:0 0 5px 5px;display: none;\">\n\t\t<div class=\"adsflLeft\"><img src=\"images/adsf/common/ads-loading.gif\"></div><div id=\"FORM_LOADING_MSG\" style=\"margin-top: 1px;margin-left: 2px;\" class=\"adsflLeft\"></div>...\n\t</div>\n<script>\n\t\n\tif(msg !='' && msg!=\"null\")\n\t{\n        $('#message').html(msg);//NO I18N\n\t\tADSUtil.slideDown('FORM_STATUS');//NO I18N\n\t\tvar timer = setInterval(function(){ADSUtil.statusSlideUp('FORM_STATUS');}, 5000);//NO I18N\n        $('#FORM_STATUS').attr('TIMER', timer);//NO I18N\n\t}\n</script>\n</html>\n\n");
      out.write("\n\n      <div class=\"fwErrorAlertBox clearfix\" id=\"ACC_MAPPING_ALERT\" style=\"width:450px;display:none; margin-top:5px;\">\n        <div style=\"text-align:center;\"><span id=\"ALERT_TYPE\" style=\"position:absolute;\" class=\"fwErrorAlert\"></span><p id=\"ALERT_MSG\"></p></div>\n      </div>\n\n        <div class=\"acc-mapping-head clearfix\">\n          <h1 class=\"fl\">");
      out.print(i18n.getString("ads.iamapps.account_mapping.ad_acc_mapping"));
      out.write("</h1>\n          <a title=\"Close\" onclick=\"hide('accMap')\"><span class=\"handCursor report-ico-delete fr\"></span></a> </div>\n        <div class=\"acc-mapping-form\">\n        <div class=\"fwIAMDisableBlock\" style=\"display:none;\"></div>\n          <table width=\"620\" align=\"center\" class=\"acc-mapping-tbl\" cellpadding=\"2\">\n            <tr class=\"acc-mapping-tr\">\n              <td class=\"ar\" style=\"width:180px;\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.account_mapping.select_provider"));
      out.write(" : </td>\n              <td class=\"fwIAMAccAttrib-one\" >\n                <div style=\"height:25px;\">\n                  <div href=\"\" class=\"droppingdown pro-attrib fwIAMTextBox1\" id=\"selProvDDLBox\" name=\"attrib-sev\">\n                    <label class=\"fl\" id=\"accProvider\">--");
      out.print(i18n.getString("ads.iamapps.account_mapping.select_provider"));
      out.write("--</label>\n                    <input type=\"hidden\" id=\"APP_ID\" name=\"APP_ID\"/>\n                    <span class=\"drop-icon-all fr\"></span>\n                  </div>\n                </div>  \n                <div class=\"drop-down-provider\" id=\"providerList\" name=\"attrib-sev\">\n                  <ul>\n                    <li style=\"text-align:center;\">\n                      <input type=\"text\" id=\"ACC_MAPPING_APP_SEARCH\" onkeyup=\"searchAccAPP(this.value)\" class=\"adsfntSize adsfntFamily inbox-src inbox-wid1\" style=\"color:#676767;\">\n                    </li>\n                  </ul>\n                  <ul class=\"fwAttListDropDown\" id=\"accProviderList\">\n                  ");
 // One provider-menu link per app, in array order. Each entry needs APP_ID, APP_NAME and
 // DISPLAY_NAME, and the display key is translated before use.
 for(int i=0;i<allapps.length();i++) {
			String appId=allapps.getJSONObject(i).getString("APP_ID");
			String appName=allapps.getJSONObject(i).getString("APP_NAME");
			String displayName=i18n.getString(allapps.getJSONObject(i).getString("DISPLAY_NAME"));
                  
      out.write("\n                    <li><a id=\"");
      out.print(appId);
      out.write("\" href=\"javascript:changeADAccMappingProvider('");
      // The link calls changeADAccMappingProvider with the id, the internal name and the
      // translated name as quoted strings.
      out.print(appId);
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(appName);
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(displayName);
      out.write("')\">");
      out.print(displayName);
      out.write("</a></li>\n                  ");
}
      out.write("\n                    \n                  </ul>\n                </div>\n\n                </td>\n            </tr>\n             <tr class=\"acc-mapping-tr\" id=\"HOST_DETAILS_DIV\" style=\"display:none;\">\n              <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.account_mapping.select_configuration"));
      out.write(" : </td>\n              <td class=\"fwIAMAccAttrib-one\" style=\"height:33px;\">\n              <div style=\"height:25px;\">\n                <div href=\"\" class=\"droppingdown pro-attrib fwIAMTextBox1\" id=\"selProvDDConfigBox\" name=\"attrib-sev\">\n                  <label class=\"fl fwStopOverflow\" id=\"SELECTED_CONFIG\"></label>\n                  <input type=\"hidden\" id=\"APP_CONFIG_ID\" name=\"APP_CONFIG_ID\"/>\n                  <span class=\"drop-icon-all fr\"></span>\n                </div>\n              </div>  \n                <div class=\"fwDropDownProv\" id=\"CONFIG_LIST\" name=\"attrib-sev\">\n                  <ul class=\"fwAttListDropDown\" id=\"HOST_DETAILS\">\n                  </ul>\n                </div>\n              </td>\n            </tr>\n            <tr class=\"acc-mapping-tr clearfix\">\n              <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.account_mapping.auto_link"));
      out.write(" :</td>\n              <td>\n                <div style=\"height:20px;padding-top:8px;margin-top:0px;\">\n                  <table class=\"auto-acc-rdio\">\n                    <tr>\n                      <td><input id=\"optionO\" type=\"radio\" name=\"AUTO_LINK\" checked=\"true\" value=\"true\" class=\"fwiCheckRadioButton\">\n                        <label for=\"optionO\" class=\"css-rad-label\"></label>\n                        <label>");
      out.print(i18n.getString("ads.iamapps.account_mapping.enable"));
      out.write("</label></td>\n                      <td><input id=\"optionT\" type=\"radio\" name=\"AUTO_LINK\" value=\"false\">\n                        <label for=\"optionT\" class=\"css-rad-label\"></label>\n                        <label>");
      out.print(i18n.getString("ads.iamapps.account_mapping.disable"));
      out.write("</label></td>\n                      <td><a class=\"tooltip\" href=\"#\" data-tooltip=\"");
      out.print(i18n.getString("ads.iamapps.config.acc_mapping_msg"));
      out.write("\"><span class=\"fwHelpIcon\"></span></a></td>\n                    </tr>\n                  </table>\n                </div>\n              </td>\n                \n            </tr>\n             <!-- AD Attributes Dynamic Row Addition Code Starts -->\n            <tr class=\"acc-mapping-tr optionalFields\">\n              <td class=\"ar\" style=\"vertical-align: top;\">");
      out.print(i18n.getString("ads.iamapps.account_mapping.select_acc_attribute"));
      out.write(" :</td>\n              <td>\n                <div class=\"attributes\">\n                  <table class=\"sel-acc-field\" id=\"SELECT_ACCOUNT_ATTRIBUTE\">\n                    <tr>\n                      <td>");
      out.print(i18n.getString("ads.iamapps.account_mapping.ad_attributes"));
      out.write("</td>\n                      <td>&nbsp;</td>\n                      <td>&nbsp;</td>\n                    </tr>\n                    <tr>\n                      <td class=\"fwIAMAccAttrib-one attrListId\"><div class=\"fwIAMAccAttrib\" name=\"attrib-1\">\n                          <label class=\"fl showSelected-fo\" id=\"selectedAttributeAD1\">name</label>");
      out.write("\n                          <span class=\"drop-icon-all fr\"></span>\n                          </li>\n                        </div>\n                        <div class=\"attListPanel fwAttrListDD\" name=\"attrib-1\">\n                          <ul>\n                            <li>\n                              <input type=\"text\" class=\"inbox-src fwIAMBoxWidth1\" onkeyup=\"searchAccAttribute(this)\">\n                            </li>\n                          </ul>\n                          <ul class=\"attribList fwAttListDropDown cli-th\">\n                            ");
 // Walks the LDAP attributes again to fill the drop-down of the first mapping row. Each choice
 // calls changeSelectedValue with row index 1.
 Iterator<String> keys = ADAttributesLDAPN.keys(); 
                            while(keys.hasNext()){ String key=keys.next();
				
							
                            
      out.write("\n                                <li><a onclick=\"changeSelectedValue(this,1)\">");
      out.print(ADAttributesLDAPN.getString(key));
      out.write("</a></li>\n                            ");
} 
      // Rows added with addAttributeRow need this first row as their pattern, so the markup of
      // this row stays unchanged.
      out.write("\n                          </ul>\n                        </div></td>\n                      <td><a href=\"#\" class=\"rmv acc-mapping-sub\" onclick=\"removeAttributeRow(this)\"></a></td>\n                      <td><a href=\"javascript:addAttributeRow()\" id=\"btnAdd\" class=\"acc-mapping-add\"></a></td>\n                    </tr>\n                  </table>\n                </div>\n              </td>\n            </tr>\n            <!-- AD Attributes Dynamic Row Addition Code Ends -->\n            <tr class=\"acc-mapping-tr optionalFields\">\n              <td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.account_mapping.acc_format"));
      out.write(" :</td>\n              <td><table class=\"sel-acc-field\">\n                  <tr>\n                    <td style=\"vertical-align: top;\"><input type=\"text\" id=\"adAccFormat\" disabled=\"true\" class=\"fwIAMField-txtbox bg-grey\" style=\"margin-bottom:0px;\"></td>\n                    <input type=\"hidden\" name=\"AD_ACC_FORMAT\" id=\"AD_ACC_FORMAT\" value=\"\"/>\n                    <td style=\"vertical-align: middle;\"> @ </td>\n                    <td class=\"fwIAMAccAttrib-one\" style=\"vertical-align: top;\">\n                     <div href=\"\" class=\"fwIAMGreyDisabledBox\" name=\"mappedDomain\" id=\"domainToBeMapped\" onclick=\"\">\n                        <label id=\"NON_AD_LABEL\" title=\"NON_AD_DOMAIN\" class=\"fl selMappedDomain\">");
      out.print(i18n.getString("ads.iamapps.account_mapping.nonad_domain"));
      // MAPPED_DOMAIN starts as AD_DOMAIN. setSelectedTextFromList changes it when a domain choice
      // is clicked.
      out.write("</label>\n                        <span class=\"drop-icon-all fr\" style=\"display:none;\"></span>\n                        </li>  \n                    </div>\n                    \n                    <div class=\"drop-down-domains\" name=\"mappedDomain\">\n                        <ul class=\"fwAttListDropDown\" style=\"height:65px;\";>\n                          <input type=\"hidden\" name=\"MAPPED_DOMAIN\" id=\"MAPPED_DOMAIN\" value=\"AD_DOMAIN\"/>\n                          <li><a title=\"AD_DOMAIN\" onclick=\"setSelectedTextFromList('mappedDomain',this.innerHTML,this.title)\">");
      out.print(i18n.getString("ads.iamapps.account_mapping.ad_domain"));
      out.write("</a></li>\n                          <li><a title=\"NONAD_DOMAIN\" id=\"SUFFIX_DOMAIN\" onclick=\"setSelectedTextFromList('mappedDomain',this.innerHTML,this.title)\">");
      out.print(i18n.getString("ads.iamapps.account_mapping.nonad_domain"));
      out.write("</a></li>\n                        </ul>\n                    </div>\n                     \n                  </td>\n                     <!-- <select name=\"DOMAIN\">\n                          <option value=\"AD_DOMAIN\">AD Domain</option>\n                          <option value=\"NONAD_DOMAIN\">NonAD Domain</option>\n                      </select>\n                    </td>\n                    <td><input type=\"text\" name=\"AD_ACC_FORMAT_DOMAIN\" placeholder=\"domain-name.com\" class=\"fwIAMField-txtbox acc-format-wid2\"></td>-->\n                  </tr>\n                </table></td>\n            </tr>\n            <tr class=\"optionalFields\">\n              <td colspan=\"2\">\n                  <div class=\"fwIAMAMNote\">\n                    <b>");
      out.print(i18n.getString("ads.iamapps.account_mapping.note"));
      out.write(":</b>\n                    <p>");
      out.print(i18n.getString("ads.iamapps.account_mapping.missing_note"));
      out.write("</p>\n                  </div>\n              </td>\n            </tr>\n            <tr>\n               <td colspan=\"2\" style=\"text-align:center;\">\n                 <input type=\"button\" value=\"");
      out.print(i18n.getString("ads.common.text.save"));
      out.write("\" class=\"fwIAMSubmitButton adsFlatButton adscommon-bgcolor\" onclick=\"return validateAccMapping()\">\n                 <input type=\"button\" onclick=\"hide('accMap')\" value=\"");
      out.print(i18n.getString("ads.common.text.cancel"));
      // AUTO_LINK_USER is posted with the form and starts as true.
      out.write("\" class=\"fwIAMSubmitButton wht-btn\">\n               </td>\n            \n            </tr>\n          </table>\n        </div>\n      </div>\n      <input type=\"hidden\" id=\"AUTO_LINK_USER\" name=\"AUTO_LINK_USER\" value=\"true\"/>\n      </form>\n      <script>changeAccMappingProvider('");
      // The form starts on the first provider, so allapps must hold at least one app. Otherwise
      // getJSONObject(0) throws JSONException.
      out.print(allapps.getJSONObject(0).getString("APP_ID"));
      out.write("');</script>\n    </div>\n");
      out.write("\n  </div>\n</div>\n\n<div class=\"alert-one clearfix\" style=\"display:none\">\n<p class=\"fl\"><span class=\"error-alert-two fl\"></span>");
      out.print(i18n.getString("ads.iamapps.alert.no_result_category"));
      // The checkbox flips both grids and records the view. On load, a stored false unchecks it
      // and flips the grids once, so the small-icon grid shows.
      out.write("</p>\n</div>\n\n</div>\n<script>\n$( \".css-checkbox\" ).click(function() {//No I18N\n$( \".con-box\" ).toggle();//No I18N\n\nif(document.getElementById('c1').checked == true)\nlocalStorage.setItem('appView','true'); //No I18N\nelse\nlocalStorage.setItem('appView','false'); //No I18N\n});\n\nvar ch = localStorage.getItem('appView'); //No I18N\n\nif(ch==\"true\" || ch == true)\ndocument.getElementById('c1').checked = true;\nelse{\n  document.getElementById('c1').checked = false;\n$( \".con-box\" ).toggle();//No I18N\n}\n\n/* IAM Functions */\n$( \"#providerSearchBox\" ).keyup(function() {//No I18N\n    searchProviders();\n});\n\nvar customMethod='");
      // Prints null when customMethod is null, matching the text the other optional values use.
      out.print(customMethod != null ? escapeJs(customMethod) : null);
      out.write("';\n\n\n</script>\n\t\t");
      out.write('\n');
      out.write('\t');
      out.write('\t');
      out.write("\t\n\t\t<div id=\"ssoNewAppDiv\" style=\"position:absolute;left:420px;top:250px;z-index:1000;display:none;left:30%\">\t\t\t\n\t\t\t<table id=\"\" width=\"100%\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n\t\t\t\t<tr>\n\t\t\t\t\t<td>\n\t\t\t\t\t\t<div class=\"notesDiv common-bordercolor\" style=\"display:block; padding:2px; width:700px;\">\n\t\t\t\t\t\t\t<div>\n\t\t\t\t\t\t\t\t<div class=\"common-bgcolor padding5\">\n\t\t\t\t\t\t\t\t\t<div class=\"flLeft normalBoldFont whitefont fntFamily fontSize11\">");
      // Writes the localized heading for the new-app dialog. A true result means the tag asked to
      // skip the rest of the page, so rendering stops here, and the finally block still releases
      // the page context.
      if (_jspx_meth_fmt_message_0(_jspx_page_context))
        return;
      // The new-app form posts its fields to addNewApp. The dialog stays hidden until
      // showSSOAppCreationWindow shows it.
      out.write("</div>\n\t\t\t\t\t\t\t\t\t<div class=\"divCloseBtn flRight\" onclick=\"javascript:closeHelpDiv('ssoNewAppDiv')\" ></div>\n\t\t\t\t\t\t\t\t\t<div class=\"clearAll\"></div>\n\t\t\t\t\t\t\t\t</div>\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t</div>\n\t\t\t\t\t\t\t<div class=\"clearAll\"/>\n\t\t\t\t\t\t\t<div style=\"margin:3%;\" class=\"fntFamily fntSize\">\n\t\t\t\t\t\t\t\t<form action=\"IAMAction.do?methodToCall=addNewApp&selectedTab=configuration&selectedTile=IAMApps\" method=\"POST\">\n\t\t\t\t\t\t\t\t<table>\n\t\t\t\t\t\t\t\t<tr>\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t<td><label> Application Provider name : </label></td><td> <input type=\"text\" id=\"APP_NAME\" name=\"APP_NAME\"/></td>");
      out.write("\n\t\t\t\t\t\t\t\t</tr>\t\n\t\t\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t\t\t<td><label> Application Domain Label : </label> </td>");
      out.write("\n\t\t\t\t\t\t\t\t\t<td>\n\t\t\t\t\t\t\t\t\t\t<select id=\"DOMAIN_SELECT\" onChange=\"setDomainLable()\">\n\t\t\t\t\t\t\t\t\t\t\t<option value=\"domain_name\">Domain Name</option> ");
      out.write("\n\t\t\t\t\t\t\t\t\t\t\t<option value=\"subdomain\">Sub Domain Name</option> ");
      out.write("\n\t\t\t\t\t\t\t\t\t\t\t<option value=\"acc_id\">Account ID</option> ");
      out.write("\n\t\t\t\t\t\t\t\t\t\t</select>\n\t\t\t\t\t\t\t\t\t\t<input type=\"text\" id=\"DOMAIN_LABEL\" name=\"DOMAIN_LABEL\"/>\n\t\t\t\t\t\t\t\t\t</td>\n\t\t\t\t\t\t\t\t</tr>\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t\t\t<td><label> Application Display Title : (ex: basecrm app as \"Base CRM\")</label> </td><td><input type=\"text\" id=\"APP_TITLE\" name=\"APP_TITLE\"/></td>");
      out.write("\n\t\t\t\t\t\t\t\t</tr>\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t\t\t<td><label> Application Configuraton Bit (1-SAML URL,2-Domain Name) : </label></td><td> <input type=\"text\" id=\"CONFIG_BIT\" name=\"CONFIG_BIT\"/></td>");
      out.write("\n\t\t\t\t\t\t\t\t</tr>\t\n\t\t\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t\t\t<td><label> Application Default SAML Url : </label> </td><td><input type=\"text\" id=\"DEFAULT_SAML_URL\" name=\"DEFAULT_SAML_URL\"/></td>");
      out.write("\n\t\t\t\t\t\t\t\t</tr>\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t\t\t<td><label> Application Attributes list (comma separated) : </label> </td><td><input type=\"text\" id=\"ATTRIB_REQ_SAML_RESPONSE\" name=\"ATTRIB_REQ_SAML_RESPONSE\"/></td>");
      out.write("\n\t\t\t\t\t\t\t\t</tr>\t\n\t\t\t\t\t\t\t\t</table>\n\t\t\t\t\t\t\t\t<div style=\"margin:20px;text-align:center;\">\n\t\t\t\t\t\t\t\t\t<input style=\"cursor:pointer;padding-left:15px;padding-right:15px;margin-right:10px;\" type=\"submit\" value=\"Add\" />\n\t\t\t\t\t\t\t\t\t<input style=\"cursor:pointer;padding-left:15px;padding-right:15px;\" type=\"button\" value=\"Cancel\" onclick=\"closeHelpDiv('ssoNewAppDiv');\"/>\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t</div>\n\t\t\t\t\t\t\t\t</form>\n\t\t\t\t\t\t\t</div>\n\t\t\t\t\t\t</div>\n\t\t\t\t\t</td>\n\t\t\t\t</tr>\n\t\t\t</table>\t\t\n\t\t</div>\t\n\t\t");
      // DOMAIN_LABEL starts with the select's first value, domain_name, and setDomainLable copies
      // any later choice into it. The SSO submenu hover handlers open and close the category list
      // rendered earlier.
      out.write("\n\t\t<script >\n\t\t\tdocid('DOMAIN_LABEL').value=docid('DOMAIN_SELECT').value;//NO I18N\n\t\t\tfunction showSSOAppCreationWindow()\n\t\t\t{\n\t\t\t\t// FREEZE THE SCREEN\n\t\t\t\tvar obj = window.location.href;\n\t\t\t\tid  = docid(\"ssoNewAppDiv\");//NO I18N\n\t\t\t\tfreezeUnfreezeLayer(false);\n\t\t\t\tvar agent=navigator.userAgent.toLowerCase();\n\t\t\t\tvar isIe=((agent.indexOf(\"msie\") == -1) && (agent.indexOf(\"trident/7.0\") != -1));\n\t\t\t\tif(isIe)\n\t\t\t\t{\n\t\t\t\t\tyreg_popLayer(id, obj, 400, 150);\n\t\t\t\t}\n\t\t\t\telse\n\t\t\t\t{\n\t\t\t\t\tyreg_popLayer(id, this, 400, 150);\n\t\t\t\t}\n\t\t\t\t// SHOW PREVIEW SCREEN\n\t\t\t\tid.style.display=\"block\";//NO I18N\n\t\t\t}\n\t\t\tfunction closeHelpDiv(id)\n\t\t\t{\n\t\t\t\tunfreezeAndClose(id);\n\t\t\t}\n\t\t\tfunction setDomainLable()\n\t\t\t{\n\t\t\t\tdocid('DOMAIN_LABEL').value=docid('DOMAIN_SELECT').value;//NO I18N\n\t\t\t}\n\t\t\t\n\t\t\t$('.droppingdownSSO').mouseover(function(){//No I18N\n\t\t\t\t$('#droppingdownssocategory').show();//No I18N\n\t\t\t\t$('#ssoArrowDiv').removeClass('fw-left-drop-icon');//No I18N\n\t\t\t\t$('#ssoArrowDiv').addClass('drop-icon-filter');//No I18N\n\t\t\t});\n\t\t\t$('.droppingdownSSO').mouseout(function(){//No I18N\n");
      out.write("\t\t\t\t$('#droppingdownssocategory').hide();//No I18N\n\t\t\t\t$('#ssoArrowDiv').removeClass('drop-icon-filter');//No I18N\n\t\t\t\t$('#ssoArrowDiv').addClass('fw-left-drop-icon');//No I18N\n\t\t\t});\n\t\t</script>\n\t\t");
      out.write("\t\t\t\n\n</body>\n</html>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException means rendering was stopped on purpose and is ignored. For any other
      // error, output not yet committed is discarded, while committed output is flushed as is.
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
        // The page context's handler deals with the error. Without a context, the error is wrapped
        // in a ServletException and thrown.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs after every request that reached the try block, even a failed or skipped one, so each
      // page context is returned to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Renders the fmt:message tag for ads.iamapps.sso.new_app. It borrows a pooled handler, sets its
   * context and key, runs start and end, and returns the handler to the pool. It returns true only
   * when the tag ends with SKIP_PAGE.
   */
  private boolean _jspx_meth_fmt_message_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    // The tag sits directly in the page, so it has no parent tag.
    _jspx_th_fmt_message_0.setParent(null);
    _jspx_th_fmt_message_0.setKey("ads.iamapps.sso.new_app");
    // The start result is not used, because the tag has no body to evaluate.
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    // The handler goes back to the pool on both paths, so later renders can reuse it.
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
    return false;
  }
}
