/*
 * Renders the HTML configuration page for one app integration and posts its form back to
 * IAMAction.do. Host details (HOST), app properties (APP_PROPS) and the status, custom-options and
 * SAML URL values come from request attributes set before this page runs; a non-null HOST switches
 * the page into edit mode and prefills the form. _jspService reads these into local flags and
 * field values first, then writes the status banner, the SAML details popup, the form and a
 * closing script whose initial checkbox state follows the module flags. Request parameters
 * embedded in markup pass through escapeHtml, and those embedded in JavaScript string literals
 * pass through escapeJsString.
 */
package org.apache.jsp.adsf.jsp.iamapps;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.StrUtil;

import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet for the page, with one instance per servlet; per-request state lives only in _jspService
 * locals, so the instance fields are just the init-time helpers.
 */
public final class ZendeskConfig_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Shared by all instances; _jspService gets and releases page contexts through it, and _jspInit
   * reaches the expression factory through it.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each statically included fragment path to its last-modified time in milliseconds, exposed
   * through getDependants so the runtime can compare it with the fragment on disk.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Package imports of the page, reported through getPackageImports; only the static block fills
   * this set.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  /**
   * Single-class imports of the page, reported through getClassImports; only the static block
   * fills this set.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    // Capacity 1 matches the single fragment put on the next line.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(1);
    _jspx_dependants.put("/adsf/jsp/common/components/DialogBox.jspf", Long.valueOf(1507644414000L));
    _jspx_imports_packages = new java.util.HashSet<>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("com.calvodex.ads.fw.i18n");
    _jspx_imports_packages.add("org.json");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_classes = new java.util.HashSet<>();
    _jspx_imports_classes.add("java.util.Iterator");
    _jspx_imports_classes.add("java.util.Locale");
    _jspx_imports_classes.add("java.text.MessageFormat");
    _jspx_imports_classes.add("com.calvodex.ads.fw.iamapps.IAMConstants");
    _jspx_imports_classes.add("com.calvodex.ads.fw.util.StrUtil");
  }

  /**
   * Set in _jspInit from the servlet context's JSP application context.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Set in _jspInit from the servlet config.
   */
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Returns the shared static map itself, so callers see the same instance on every call.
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
   * The container runs this once before any request, so both fields are set when _jspService is
   * called.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * Nothing to release: _jspInit only stores references.
   */
  public void _jspDestroy() {
  }

  /**
   * Replaces the five HTML-special characters with entities so the value can sit inside element
   * text or a quoted attribute of either quote style. For example, a"b becomes a&quot;b. A null
   * input returns null, which out.print then writes as the text "null".
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    // The length is only a starting capacity; the builder grows as each special character expands
    // into a longer entity.
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeJsString(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.') {
        sb.append(c);
      } else {
        // A char is at most 0xFFFF, so %04x always gives exactly four hex digits; a character
        // outside the BMP arrives as two surrogate chars and gets two escapes, which JavaScript
        // joins back together.
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    // Only GET, POST and HEAD render normally; an error dispatch is let through for any method so
    // an error page can render, and every other method gets a 405 with no body from this page.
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
      // Arguments: no error page URL, session required, an 8192-character buffer with autoflush;
      // the buffer lets the catch block discard a partly written page that has not been committed
      // yet.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write("  \n\n\n\n\n\n\n\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"styles/adsf/flat/Style.css\">\n\n");
      out.write("  \n<script type=\"text/javascript\" src=\"adsf/js/common/jquery/jquery-1.8.1.min.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/components/icheck.min.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/components/jquery.mCustomScrollbar.concat.min.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/AppsHandler.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/IAMApps.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/components/DialogBox.js\"></script>\n\n");
 // The resource bundle is chosen from the request, so every label below follows the client's
 // locale.
 ADSResourceBundle i18n = I18N.getInstance().getBundle(request); 
 JSONObject hostDetails =(JSONObject) request.getAttribute("HOST"); 
 JSONObject appDetails =(JSONObject) request.getAttribute("APP_PROPS"); 
 // APP_PROPS must be set and hold SHA_METHOD; otherwise this throws before any markup is written,
 // and the catch block passes the error to handlePageException.
 String shaMethod= appDetails.getString("SHA_METHOD"); 
 // Edit mode is just the presence of the HOST attribute; add mode leaves every field value null.
 boolean editMode = hostDetails!=null; 
 // parseBoolean returns true only for the text "true" in any case; a missing attribute gives
 // false. The attribute must be a String, or the cast throws.
 boolean isCustomOptionsAvailable = Boolean.parseBoolean((String) request.getAttribute("ENABLE_CUSTOM_OPTIONS")); 
 // The attribute must be a Boolean when present; absent means false.
 boolean isAdditionalSystem = request.getAttribute("ADDITIONAL_SYSTEM")!=null ? (Boolean) request.getAttribute("ADDITIONAL_SYSTEM") : false; 
 String customOptionsURL = null;
     // The URL is read only when custom options are on; it is used only by the include further
     // down, which runs under the same flag.
     if(isCustomOptionsAvailable){
        customOptionsURL = (String) request.getAttribute("CUSTOM_OPTIONS_URL"); 
 } 

  // These stay null in add mode, so each value attribute below is left out and the field renders
  // empty.
  String HOST_NAME = null,HOST_DISPLAY_NAME = null,APP_CONFIG_ID = null, DESCRIPTION = null, AUTH_TOKEN = null, USER_NAME = null,MODULES=null,POLICY = "[]", SAML_URL = null;
  boolean pwdSyncEnabled = false, ssoEnabled = false;
  // First pass reads top-level keys. Module flags use substring tests, so MODULES
  // "SSO,PASSWORD_SYNC" sets both flags and "SSO" sets only ssoEnabled.
  if(hostDetails!=null) {
     SAML_URL = hostDetails.has("SAML_URL") ? hostDetails.get("SAML_URL").toString() : null;
	 ssoEnabled = hostDetails.has("MODULES") ? ((String)hostDetails.get("MODULES")).contains("SSO") : false;
     pwdSyncEnabled = hostDetails.has("MODULES") ? ((String)hostDetails.get("MODULES")).contains("PASSWORD_SYNC") : false;		
  }
  
	  String cId="";
	  // The i18n key for the submit label; it becomes the update key only when APP_CONFIG_ID is
	  // passed.
	  String operation="ads.common.button.save";
	  boolean ASSIGN_ALL_POLICIES=true,AUTO_LINK_USER=false;
      if(hostDetails!=null) {
         // get throws when the key is missing, so HOST_NAME, USER_NAME and DESCRIPTION are
         // required in edit mode; HOST_DISPLAY_NAME is optional and defaults to null.
         HOST_NAME = (String) hostDetails.get("HOST_NAME");
		 HOST_DISPLAY_NAME = hostDetails.optString("HOST_DISPLAY_NAME",null);
         USER_NAME = (String) hostDetails.get("USER_NAME");
         DESCRIPTION = (String) hostDetails.get("DESCRIPTION");

		// When PARAMS exists it replaces the first-pass values: SAML_URL becomes null if PARAMS
		// lacks it, even if the top level had one. MODULES is required inside PARAMS.
		if(hostDetails.has("PARAMS")){
			JSONObject params=(JSONObject) hostDetails.get("PARAMS");
			SAML_URL = params.has("SAML_URL") ? (String) params.get("SAML_URL") : null;
			MODULES= (String) params.get("MODULES");
			ssoEnabled = MODULES.contains("SSO");
			pwdSyncEnabled = MODULES.contains("PASSWORD_SYNC");
		}
		// Only in edit mode. With APP_CONFIG_ID=7, cId becomes "&APP_CONFIG_ID=7", which is added
		// to the form action so the post targets that configuration, and the button label switches
		// to the update key.
		if(request.getParameter("APP_CONFIG_ID")!=null){
			APP_CONFIG_ID = request.getParameter("APP_CONFIG_ID");
			cId = "&APP_CONFIG_ID="+request.getParameter("APP_CONFIG_ID");
			operation="ads.common.button.update";
		}
	 }
    
      out.write("\n\n");
      out.write("\n<div class=\"adsfntFamily adsfntSize adsgrayfont\" id=\"MsgBox\" style=\"display:none\">\n\t<div class=\"adspopUpTopBand adspadding5\" onmousedown=\"DialogBox.captureDialog();\" onmouseup=\"DialogBox.releaseDialog();\">\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeDiv\" onclick=\"DialogBox.close('MsgBox')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adsmargin10\">\n\t\t<div class=\"adsinlineAndBlock adsflLeft adspadding5\">\n\t\t\t<div id=\"MsgIcon\"></div>\n\t\t</div>\n\t\t<div class=\"adsinlineAndBlock adsflLeft adsValignTop\"  style=\"width:275px;\">\n\t\t\t<span class=\"adsfontSize12 adsblackFnt adsblockElement\">\n\t\t\t\t<strong id=\"MsgHead\"></strong>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement adsfontSize11\" style=\"padding:10px 0\">\n\t\t\t\t<p id=\"MsgContent\"></p>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement\">\n\t\t\t\t<span id=\"MsgButtons\" class=\"adsflLeft adsblockElement\"></span>\n\t\t\t</span>\n\t\t</div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n</div>\n<div id=\"POPUP_BOX\" class=\"adsSmallPopupDivWithoutWidth adsfntFamily adsfontSize11 adsgrayFont\" style=\"display:none;width:450px;\">\n");
      out.write("\t<div id=\"DRAG\" class=\"adspopUpTopBand adspadding5\">\n\t\t<b><span id=\"POPUP_HEAD\"></span></b>\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeConfirm\" onclick=\"DialogBox.close('POPUP_BOX');\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adspadding10\" style=\"font-weight:100px;\" id=\"POPUP_CONTENT\">\n\t\t");
      out.write("\n\t</div>\n</div>\n");
      out.write("\n\n<!-- Status Message Starts -->\n\n    ");
 // sSTATUS wins when both are set. status prefixes CSS classes, giving for example FailureMsg and
 // FailureIcon, and the attribute value is looked up as an i18n key.
 if(request.getAttribute("sSTATUS")!=null || request.getAttribute("eSTATUS")!=null){ 

  String status = "sucess";
  String msg = "sSTATUS";
  if(request.getAttribute("sSTATUS")==null){
    status = "Failure";
    msg = "eSTATUS";
  }

      out.write("\n    <center>\n      <table width=\"80%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" id=\"statusTable\" class=\"");
      out.print(status );
      out.write("Msg fntSize fntFamily\">\n        <tbody><tr>\n          <td width=\"20\"><div class=\"");
      out.print(status );
      out.write("Icon\"></div></td>\n          <td align=\"center\">&nbsp;&nbsp;");
      out.print(i18n.getString((String)request.getAttribute(msg)) );
      out.write("</td>\n          <td align=\"right\"><div onclick=\"hideStatus()\" class=\"divCloseBtn\"></div></td>\n        </tr></tbody>\n      </table>\n    </center>\n    ");
  // Clears the shown status attribute so anything later in this request that checks it finds no
  // message.
  request.setAttribute(msg,null);} 
      out.write("\n\n  <!-- Status Message Ends -->\n\n \n\n  \n<div class=\"fwIAMParentHolder\" id=\"IAMContent\">\n\n  <div class=\"fwIAMHeader clearfix\">\n    <div class=\"fwIAMHeader-logo fl\"> </div>\n    <div class=\"fwIAMHeader-title fl\">\n      <h1>");
      out.print(i18n.getString("ads.iamapps.title.zendesk") );
      out.write("<span class=\"adscommon-textcolor\">&nbsp;");
      out.print(i18n.getString("ads.iamapps.title.configuration") );
      out.write("</span></h1>\n      <p>");
      out.print(i18n.getString("ads.iamapps.title.integrate_components") );
      out.write("</p>\n    </div>\n    <div class=\"fwIAMHeader-btn fr\" ");
 // Back action: an additional system reloads its config through loadConfig(APP_ID, APP_NAME) and
 // any other app calls goBack().
 if(isAdditionalSystem){ 
      out.write("onclick=\"loadConfig('");
      out.print( escapeJsString(request.getParameter("APP_ID")));
      out.write("','");
      out.print( escapeJsString(request.getParameter("APP_NAME")));
      // These three writes close the second JS string, the call and the double-quoted onclick
      // attribute, in that order.
      out.write('\'');
      out.write(')');
      out.write('"');
 }else{ 
      out.write("onclick=\"goBack()\"");
}
      out.write(">\n      <button class=\"adsfntFamily adsfntSize fwIAMBackButton\" type=\"button\" ><span class=\"fwIAMLeftArrow fl\"></span>");
      out.print(i18n.getString("ads.iamapps.title.back_to_list")  );
      out.write("</button>\n    </div>\n  </div>\n\n    <div class=\"smPopupOverlay\" style=\"display:none;\"></div>\n<div class=\"smPopup\" style=\"display:none;width:662px;left:50%; margin-left:-331px\" id=\"unlinker\">\n  <div class=\"smPopupTitle\">");
      out.print(i18n.getString("ads.admin.pwd_sync.sso.saml_details") );
      out.write("\n   <span id=\"popLogin\" class=\"fwpopuptext\" style=\"display:none;\" >");
      out.print(i18n.getString("ads.iamapps.saml.url_copied") );
      out.write("</span>\n   <span id=\"popAlert\" class=\"fwpopuptext\" style=\"display:none;\" >");
      out.print(i18n.getString("ads.iamapps.saml.request_url_copy") );
      out.write("</span>\n  <a title=\"Close\"><span class=\"handCursor report-ico-delete fr\" onclick=\"hideLink()\"></span></a>\n  </div>\n  <div class=\"smPopupBody\">\n    <div class=\"UserEndFrmRow\">\n      <div class=\"UserEndFrmLable\">\n        <div>");
      out.print(i18n.getString("ads.iamapps.saml.login_url") );
      out.write("</div>\n      </div>\n       <div class=\"UserEndFrmLabelClip\">\n        <input type=\"text\"  class=\"userEndInput fl\" style=\"width:420px;font-size:12px; display:inline-block; background:#EFEFEF; border:none; \" id=\"loginURLHolder\" value=\"");
      // LOGIN_URL, LOGOUT_URL, ERROR_URL and SAML_FINGERPRINT come from request attributes and
      // fill read-only inputs; each copy icon passes its input's id to copyToClipboard.
      out.print((String) request.getAttribute("LOGIN_URL"));
      out.write("\" readonly=\"\" />\n\t\t<div  class=\"fwlinkCopyIconImg fr\" title=\"");
      out.print(i18n.getString("ads.iamapps.saml.url_copy") );
      out.write("\"  onclick=\"copyToClipboard('#loginURLHolder');\" style=\"cursor:pointer;\" > </div>\n\t </div> \n    </div>\n\n    <div class=\"UserEndFrmRow\">\n      <div class=\"UserEndFrmLable\">\n        <div>");
      out.print(i18n.getString("ads.iamapps.saml.logout_url") );
      out.write("</div>\n      </div>\n       <div class=\"UserEndFrmLabelClip\">\n        <input type=\"text\"  class=\"userEndInput fl\" style=\"width:420px;font-size:12px; display:inline-block; background:#EFEFEF; border:none; \" id=\"logoutURLHolder\" value=\"");
      out.print((String) request.getAttribute("LOGOUT_URL"));
      out.write("\" readonly=\"\" />\n\t\t<div class=\"fwlinkCopyIconImg fr\"  title=\"");
      out.print(i18n.getString("ads.iamapps.saml.url_copy") );
      out.write("\" onclick=\"copyToClipboard('#logoutURLHolder');\" style=\"cursor:pointer;\" >\t</div>\t\n      </div>\n    </div>\n\n    <div class=\"UserEndFrmRow\">\n      <div class=\"UserEndFrmLable\">\n        <div>");
      out.print(i18n.getString("ads.iamapps.saml.error_url") );
      out.write("</div>\n      </div>\n      <div class=\"UserEndFrmLabelClip\">\n        <input type=\"text\"  class=\"userEndInput fl\" style=\"width:420px;font-size:12px; display:inline-block; background:#EFEFEF; border:none; \" id=\"cpURLHolder\" value=\"");
      out.print((String) request.getAttribute("ERROR_URL"));
      out.write("\" readonly=\"\" />\n\t\t<div class=\"fwlinkCopyIconImg fr\" title=\"");
      out.print(i18n.getString("ads.iamapps.saml.url_copy") );
      out.write("\"  onclick=\"copyToClipboard('#cpURLHolder'); \" style=\"cursor:pointer;\" > </div>\n      </div>\n    </div>\n\n    <div class=\"UserEndFrmRow\">\n      <div class=\"UserEndFrmLable\">\n        <div>");
      out.print(i18n.getString("ads.admin.pwd_sync.sso.saml_details.fingerprint") );
      out.write("</div>\n      </div>\n      <div class=\"UserEndFrmLabelClip\">\n        <input type=\"text\"  class=\"userEndInput fl\" style=\"width:420px;font-size:12px; display:inline-block; background:#EFEFEF; border:none; \" id=\"fingerPrintHolder\" value=\"");
      out.print((String) request.getAttribute("SAML_FINGERPRINT"));
      out.write("\" readonly=\"\" />\n\t\t<div  class=\"fwlinkCopyIconImg fr\" title=\"");
      out.print(i18n.getString("ads.iamapps.saml.url_copy") );
      // Puts the SHA method from APP_PROPS in a hidden input with id shaMethod so page script can
      // read it.
      out.write("\" onclick=\"copyToClipboard('#fingerPrintHolder'); \" style=\"cursor:pointer;\" > </div>\n      </div>\n    </div>\n    \n     <input type=\"hidden\" name=\"SHAMETHOD\" id=\"shaMethod\" value='");
      out.print(shaMethod);
      out.write("'/>\n      <div class=\"UserEndFrmRow UserEndFrmRowEnd\">\n      <div class=\"UserEndFrmInput\" style=\"\">\n        <table width=\"500\">\n\t\t<tr>\t  \n\t\t<td><input value=\"");
      out.print(i18n.getString("ads.iamapps.get_saml.certificates") );
      out.write("\" class=\"adsFlatButton adscommon-bgcolor UserEndBtn \" style=\" margin-left:40%; cursor:pointer;\" onclick=\"getCertificate()\" type=\"button\" ></td>\n\t\t<td><input value=\"");
      out.print(i18n.getString("ads.iamapps.get_saml.metadata"));
      out.write("\" class=\"adsFlatButton adscommon-bgcolor UserEndBtn \" style=\"margin-left:25%; cursor:pointer;\" onclick=\"getMetadata()\" type=\"button\" ></td>\n\t\t</tr>\n\t</table>\n      </div>\n    </div>\n  </div>\n</div>\n\n\n\n  <div class=\"content\" style=\"display:block;position:relative;\">\n      <div class=\"samlCert\" onclick=\"showPop()\">\n        <div class=\"samlIcon\"></div>\n        <div class=\"samlTxt\">\n          ");
      out.print(i18n.getString("ads.iamapps.get_saml.certificates") );
      out.write("\n          <span class=\"sha1Txt\">");
      out.print(i18n.getString("ads.iamapps.title.saml_sha1") );
      out.write("</span>\n        </div>\n      </div>\n\n\n\n    <div class=\"fwIAMField-form\" style=\"width:700px\">\n    <form name=\"CONFIG_FORM\" action='IAMAction.do?methodToCall=update&selectedTab=configuration&selectedTile=IAMApps&APP_ID=");
      // APP_ID and APP_NAME are HTML-escaped because the action attribute is single-quoted, and
      // &#39; keeps a quote in either value from ending it.
      out.print( escapeHtml(request.getParameter("APP_ID")) );
      out.write("&APP_NAME=");
      out.print( escapeHtml(request.getParameter("APP_NAME")) );
      // cId is escaped as well. Its & becomes &amp;, which the browser decodes back to & when it
      // reads the attribute.
      out.print(escapeHtml(cId));
      out.write("' enctype=\"multipart/form-data\" method=\"POST\" onsubmit=\"return zendeskValidate()\">\n      <table width=\"700\" align=\"center\" style=\"table-layout: fixed;\">\n        <tr>\n          <td class=\"ar\"><span class=\"fwIAMDropDown-td-align\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.title.modules") );
      out.write(" :</span></td>\n          <td class=\"fwIAMDropDown-td\">\n          <!-- Modules Starting -->\n            <div id=\"modulelist\" class=\"fwIAMField clearfix\" name=\"gapp\" onclick=\"showModuleDD()\">\n                <label class=\"fwIAMDropDown\"> ");
      out.print(i18n.getString("ads.iamapps.title.all") );
      out.write("</label>\n                <span class=\"drop-icon fr\"></span>\n            </div>\n            <div class=\"fwIAMModuleDD\" name=\"gapp\">\n              </br>\n              <ul class=\"fwDDOverflow\">\n                <li>\n                  <label>\n                    <input type=\"checkbox\" id=\"PASSWORD_SYNC\" checked=\"true\" onclick=\"getReqFields(this);\" name=\"selectedModules\" value=\"Password Sync\"/><span class=\"adsfntSize\">");
      out.print(i18n.getString("ads.iamapps.modules.password_sync") );
      out.write("</span>\n                  </label>\n                </li>\n                <li>\n                  <label>\n                    <input type=\"checkbox\" id=\"SSO\" name=\"selectedModules\" checked=\"true\" onclick=\"getReqFields(this);enableSAMLURL()\" value='");
      out.print( i18n.getString("ads.iamapps.modules.sso") );
      out.write("'/><span class=\"adsfntSize\">");
      out.print( i18n.getString("ads.iamapps.modules.sso") );
      out.write("</span>\n                  </label>\n                </li>\n              </ul>\n            </div>\n            <input type=\"hidden\" id=\"MODULES\" name=\"MODULES\" value=\"ALL\"/>\n          <!-- Modules Ending -->  \n          </td>\n        </tr>\n        <tr id=\"SAML_URL_ROW\">\n\t\t\t");
// {0} and {1} in the tooltip pattern are filled with the app's display name and its lowercase
// form.
String samlToolTip=MessageFormat.format(i18n.getString("ads.iamapps.config.fields.saml_url_desc"),"Zendesk","zendesk"); 
      out.write("\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print( i18n.getString("ads.iamapps.config.fields.saml_url") );
      out.write(" :</td>\n          <td><input type=\"text\" id=\"SAML_URL\" name=\"SAML_URL\" ");
 // Each stored value passes through StrUtil.encodeURIComponent into a single-quoted value
 // attribute; a null value leaves the attribute out entirely.
 if(SAML_URL != null){ 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(SAML_URL) );
      out.write('\'');
 }
      out.write(" class=\"fwIAMField-txtbox\" ></td>\n\t\t  <td align=\"left\"><div id=\"showSAMLURL\" class=\"showSAMLURL\" style=\"position:relative;\"><img height=\"13px\" style=\"border:0;cursor:pointer;margin-left:12px;\" src=\"images/help_icon.gif\" class=\"fl\" /><div id=\"displaySAMLToolTip\" style=\"display:none; position:absolute;\" class=\"fwIAMSSOTooltip\">");
      out.print(samlToolTip);
      out.write("</div></div></td>\n        </tr>\n        <tr id=\"HOST_NAME_ROW\">\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.domain_name") );
      out.write(" :</td>\n          <td><input type=\"text\" id=\"HOST_NAME\" name=\"HOST_NAME\" ");
 if(HOST_NAME != null){ 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(HOST_NAME) );
      out.write('\'');
 }
      out.write(" class=\"fwIAMField-txtbox\"></td>\n\t\t  <td></td>\n        </tr>\n        <tr id=\"HOST_DISPLAY_NAME_ROW\">\n          <td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.domain_display_name") );
      out.write(" :</td>\n          <td><input type=\"text\" id=\"HOST_DISPLAY_NAME\" name=\"HOST_DISPLAY_NAME\" ");
 if(HOST_DISPLAY_NAME != null){ 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(HOST_DISPLAY_NAME) );
      out.write('\'');
 }
      out.write(" class=\"fwIAMField-txtbox\" maxlength=\"250\"></td>\n        </tr>\t\t\n        <tr id=\"USER_NAME_ROW\">\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.user_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"USER_NAME\" name=\"USER_NAME\" ");
 if(USER_NAME != null){ 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(USER_NAME) );
      out.write('\'');
 }
      out.write(" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr id=\"PASSWORD_ROW\">\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.password"));
      // The password input has no value attribute, so it starts empty even in edit mode.
      out.write(" :</td>\n          <td><input type=\"password\" id=\"PASSWORD\" name=\"PASSWORD\" class=\"fwIAMField-txtbox\" autocomplete=\"off\"></td>\n        </tr>\n        <tr id=\"DESCRIPTION_ROW\">\n          <td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.desc") );
      out.write(" :</td>\n          <td><input type=\"text\" id=\"DESCRIPTION\" ");
 if(DESCRIPTION != null){ 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(DESCRIPTION) );
      out.write('\'');
 }
      out.write(" name=\"DESCRIPTION\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr style=\"");
 // The row is hidden when custom options are off and holds the included output when they are on;
 // both checks read the same flag, so they always agree.
 if(!isCustomOptionsAvailable){ 
      out.write("display:none;");
 } 
      out.write("\">\n            ");
 if(isCustomOptionsAvailable){ 
      out.write("\n              ");
      // Writes the output of customOptionsURL in place inside the row; false means out is not
      // flushed first.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, customOptionsURL, out, false);
      out.write("\n            ");
 } 
      out.write("\n        </tr>\n        <tr>\n          <td></td>\n          <td><table>\n              <tr>\n                <input type=\"hidden\" name=\"PARAMS\" id=\"PARAMS\"/>\n                <td><input type=\"submit\" value=\"");
      // Shows the save or update label, chosen earlier from APP_CONFIG_ID.
      out.print(i18n.getString(operation));
      out.write("\" class=\"fwIAMField-btn adsFlatButton adscommon-bgcolor\"></td>\n                <td><input type=\"button\" value=\"");
      out.print(i18n.getString("ads.iamapps.title.cancel") );
      out.write("\" ");
 // The cancel button uses the same choice between loadConfig and goBack as the back button in the
 // header.
 if(isAdditionalSystem){ 
      out.write("onclick=\"loadConfig('");
      out.print( escapeJsString(request.getParameter("APP_ID")));
      out.write("','");
      out.print( escapeJsString(request.getParameter("APP_NAME")));
      out.write('\'');
      out.write(')');
      out.write('"');
 }else{ 
      out.write("onclick=\"goBack()\"");
}
      out.write(" class=\"fwIAMField-btn wht-btn\"></td>\n              </tr>\n            </table></td>\n        </tr>\n      </table>\n      </form>\n    </div>\n\t");
// {0} gets the localized app title and {1} the HTML-escaped APP_NAME, since the note is printed
// straight into element text.
String ssoNote=MessageFormat.format(i18n.getString("ads.iamapps.alert.sso_note"),i18n.getString("ads.iamapps.title.zendesk"),escapeHtml(request.getParameter("APP_NAME"))); 
      out.write("\n  <div id=\"note\" class=\"fwIAMImpMsg\"> \n\t<p>\n\t\t<span class=\"fl\" style=\"padding-bottom:5px;\"><b class=\"redFont\">");
      out.print(i18n.getString("ads.iamapps.config.note") );
      out.write("</b></span>\n\t\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"5\" class=\"fntFamily fntSize\" style=\"margin-left:30px;\">\n\t\t\t<tbody>\n\t\t\t\t<tr id=\"messageSizeWarning\">\n\t\t\t\t\t\t<td align=\"right\"><div class=\"common-bgcolor dotBg\"><span class=\"dot blockElement\"></span></div></td>\n\t\t\t\t\t\t<td>&nbsp;&nbsp;&nbsp;");
      out.print(i18n.getString("ads.iamapps.alert.enable_zendesk_api"));
      out.write("</td>\n\t\t\t\t</tr>\n\t\t\t\t<tr id=\"messageSizeWarning\">\n\t\t\t\t\t\t<td align=\"right\"><div class=\"common-bgcolor dotBg\"><span class=\"dot blockElement\"></span></div></td>\n\t\t\t\t\t\t<td>&nbsp;&nbsp;&nbsp;");
      out.print(ssoNote);
      out.write("</td>\n\t\t\t\t</tr>\n\t\t\t</tbody>\n\t\t</table>\n\t</p>\n\t</div>\n  </div> \n<script>\n  ");
 // Both checkboxes start checked in the markup, and this script unchecks each disabled module.
 // With MODULES "SSO", PASSWORD_SYNC is unchecked and SSO stays checked.
 if(!pwdSyncEnabled) {
      out.write("$(\"#PASSWORD_SYNC\").attr('checked',false);");
 }
      out.write("//No I18N\n  ");
 if(!ssoEnabled) {
      out.write("$(\"#SSO\").attr('checked',false);");
 }
      out.write("//No I18N\n ");
 // When neither module is enabled, which is every add-mode case, both boxes are checked again so
 // the form never starts with no module selected.
 if(!pwdSyncEnabled&&!ssoEnabled) {
      out.write("$(\"#PASSWORD_SYNC\").attr('checked',true);$(\"#SSO\").attr('checked',true);");
 } 
      // The emitted script calls setModules, then defines getReqFields: it refuses to leave both
      // modules unchecked by re-checking the clicked box, shows the SAML row only for SSO, shows
      // the credential rows only for password sync, and clears the values of rows it hides. It
      // then tries document.execCommand("Copy") and hides the copy icons if that throws.
      out.write("   //NO I18N\n  \n  setModules();\n\n   function getReqFields(el){\nif(!docid(\"PASSWORD_SYNC\").checked && !docid(\"SSO\").checked){\n  showADSAlert('");
      out.print(i18n.getString("ads.iamapps.config.fields.modules_error") );
      out.write("'); //No I18N\n  if(el!= undefined)el.checked= true;\n  return;\n}\n$('#HOST_NAME_ROW').show();//NO I18N\nif(docid(\"SSO\").checked)\n$('#SAML_URL_ROW').show();//NO I18N\n\nelse{\n$('#SAML_URL_ROW').hide();//NO I18N\n$('#SAML_URL').val('');//NO I18N\n}\n\nif(docid(\"PASSWORD_SYNC\").checked)\n{\n$('#USER_NAME_ROW').show();//NO I18N\n$('#DESCRIPTION_ROW').show();//NO I18N\n$('#PASSWORD_ROW').show();//NO I18N\n$('#CLIENT_ID_ROW').show();//NO I18N\n$('#CLIENT_SECRET_ROW').show();//NO I18N\n$('#HOST_DISPLAY_NAME_ROW').show();//No I18N\n}\nelse\n{\n$('#USER_NAME_ROW').hide();//NO I18N\n$('#DESCRIPTION_ROW').hide();//NO I18N\n$('#PASSWORD_ROW').hide();//NO I18N\n$('#CLIENT_ID_ROW').hide();//NO I18N\n$('#CLIENT_SECRET_ROW').hide();//NO I18N\n$('#HOST_DISPLAY_NAME_ROW').hide();//NO I18N\n$('#USER_NAME').val('');//NO I18N\n$('#DESCRIPTION').val('');//NO I18N\n$('#PASSWORD').val('');//NO I18N\n$('#CLIENT_ID').val('');//NO I18N\n$('#CLIENT_SECRET').val('');//NO I18N\n}\n\nsetModules();\ntry\n{\n\tdocument.execCommand(\"Copy\");//NO I18N\n}\ncatch(err)\n{\n\t$('.fwlinkCopyIconImg').hide();//NO I18N\n");
      // getReqFields runs once with no element, so the rows match the initial checkbox state
      // before any click.
      out.write("}\n  }\n  getReqFields();\n$('.showSAMLURL').mouseover(function(){//No I18N\n\t$('#displaySAMLToolTip').show();//No I18N\n});\n$('.showSAMLURL').mouseout(function(){//No I18N\n\t$('#displaySAMLToolTip').hide();//No I18N\n});\n</script>\n</div>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page silently; any other error is handled below.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // If part of the page has already been sent, the buffered rest is flushed; otherwise the
        // partial page is discarded so the error output starts clean. An IOException here is
        // ignored so the original error still gets reported.
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        // With a page context the error goes to its handler; if the context was never created, it
        // is wrapped in a ServletException.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including errors, so the factory gets back the context it handed out.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
