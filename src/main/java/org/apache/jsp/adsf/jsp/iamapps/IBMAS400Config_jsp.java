/*
 * Renders the HTML configuration page for one host system, then posts it back as a multipart form
 * to IAMAction.do. _jspService reads the request attributes a preceding handler stored: HOST
 * (existing settings that pre-fill the fields), ENABLE_CUSTOM_OPTIONS with CUSTOM_OPTIONS_URL (an
 * extra included row), ADDITIONAL_SYSTEM (which navigation the Back and Cancel controls use), and
 * sSTATUS/eSTATUS (a one-time message). Request parameters APP_ID, APP_NAME and APP_CONFIG_ID are
 * written into the form action and into inline script calls. Two static helpers escape those
 * parameters for the URL and JavaScript contexts.
 */
package org.apache.jsp.adsf.jsp.iamapps;

import com.calvodex.ads.fw.util.StrUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.json.JSONObject;

/**
 * Stateless servlet for the page: the only instance fields are set once in _jspInit, and each
 * request builds its own page context in _jspService.
 */
@SuppressWarnings({"unchecked","unused"})
public final class IBMAS400Config_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  // Shared factory that hands out and later reclaims the per-request PageContext used in
  // _jspService.
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  static {
    // The map pairs the included dialog fragment with a Long; getDependants hands the map to the
    // Jasper runtime.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(1);
    _jspx_dependants.put("/adsf/jsp/common/components/DialogBox.jspf", Long.valueOf(1507644414000L));
  }

  // Package and class import sets that the container reads through getPackageImports and
  // getClassImports; page code does not use them.
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_imports_packages = new java.util.HashSet<>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("com.calvodex.ads.fw.i18n");
    _jspx_imports_packages.add("org.json");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_classes = new java.util.HashSet<>();
    _jspx_imports_classes.add("java.util.Iterator");
    _jspx_imports_classes.add("java.util.Locale");
    _jspx_imports_classes.add("com.calvodex.ads.fw.util.StrUtil");
  }

  // Both fields are null until _jspInit runs, so they must not be used from static code.
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  // Looks up the expression factory and instance manager from the servlet config; the container
  // calls this before any request is served.
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Escapes a value for use inside a single-quoted JavaScript string in an onclick attribute.
  // Because every quote, backslash, angle bracket and ampersand is escaped, the value cannot close
  // the string or the attribute. A null value becomes the text "null".
  private static String jsStringValue(String value) {
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Character.isLetterOrDigit also accepts non-ASCII letters, so those pass through unchanged.
      // Only these five character kinds are copied as they are.
      if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '_' || c == '-') {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  // Form-encodes a value as UTF-8 for a query string, so a space becomes "+" and "A B&C" becomes
  // A+B%26C. A null value is sent as the text "null".
  private static String urlParamValue(String value) throws java.io.UnsupportedEncodingException {
    return java.net.URLEncoder.encode(String.valueOf(value), "UTF-8");
  }

  // Writes the page top to bottom into a buffered writer. Status banner, header, then a form whose
  // labels, pre-filled values and button targets depend on the request attributes read first.
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Only GET, POST and HEAD are served. Any other method gets 405, unless the request is an
    // error dispatch.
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
      // Creates the page context with a session, an 8192-char buffer and autoflush. A later
      // exception can therefore still discard output that has not yet been sent.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write("  \n\n\n\n\n\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"styles/adsf/flat/Style.css\">\n\n");
      out.write("  \n<script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/AppsHandler.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/IAMApps.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/components/DialogBox.js\"></script>\n\n");
      com.calvodex.ads.fw.i18n.ADSResourceBundle i18n = null;
      i18n = com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(request);
      // The handler must store HOST as a JSONObject if it sets it; its presence alone marks an
      // existing host whose fields are pre-filled.
      org.json.JSONObject hostDetails = (JSONObject) request.getAttribute("HOST");
      boolean editMode = hostDetails != null;
      // Absent or non-"true" values give false. The attribute must be a String, since it is cast
      // before parsing.
      boolean isCustomOptionsAvailable = Boolean.parseBoolean((String) request.getAttribute("ENABLE_CUSTOM_OPTIONS"));
      // Defaults to false when the attribute is absent. When present it must be a Boolean or the
      // cast fails.
      boolean isAdditionalSystem = request.getAttribute("ADDITIONAL_SYSTEM") != null ? (Boolean)request.getAttribute("ADDITIONAL_SYSTEM") : false;
      String customOptionsURL  = null;
      
      // The URL is read only when custom options are enabled, so it stays null otherwise and is
      // never included.
      if(isCustomOptionsAvailable){
        customOptionsURL = (String) request.getAttribute("CUSTOM_OPTIONS_URL");
      }
      String HOST_NAME = null;
      String HOST_DISPLAY_NAME = null;
      String APP_CONFIG_ID = null;
      String DESCRIPTION = null;
      String AUTH_TOKEN = null;
      String USER_NAME = null;
      String POLICY = "[]";
      
      String cId = "";
      String operation = "ads.common.button.save";
      boolean ASSIGN_ALL_POLICIES = true;
      boolean AUTO_LINK_USER = false;
      if(hostDetails != null){
        // JSONObject.get throws when a key is missing, so HOST must carry HOST_NAME, USER_NAME and
        // DESCRIPTION. HOST_DISPLAY_NAME may be absent and then stays null.
        HOST_NAME = (String)hostDetails.get("HOST_NAME");
        HOST_DISPLAY_NAME = hostDetails.optString("HOST_DISPLAY_NAME",null);
        USER_NAME = (String)hostDetails.get("USER_NAME");
        DESCRIPTION = (String)hostDetails.get("DESCRIPTION");
        // The form switches to update mode only when HOST is present and APP_CONFIG_ID is given.
        // Either alone keeps the save label and leaves the id off the action URL.
        if(request.getParameter("APP_CONFIG_ID") != null){
          APP_CONFIG_ID = request.getParameter("APP_CONFIG_ID");
          // Holds an already-encoded query fragment, e.g. id "7 A" gives &APP_CONFIG_ID=7+A. It is
          // printed as it stands into the action URL below.
          cId = "&APP_CONFIG_ID=" + urlParamValue(request.getParameter("APP_CONFIG_ID"));
          operation = "ads.common.button.update";
        }   
      }
      
      out.write('\n');
      out.write('\n');
      out.write("\n<div class=\"adsfntFamily adsfntSize adsgrayfont\" id=\"MsgBox\" style=\"display:none\">\n\t<div class=\"adspopUpTopBand adspadding5\" onmousedown=\"DialogBox.captureDialog();\" onmouseup=\"DialogBox.releaseDialog();\">\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeDiv\" onclick=\"DialogBox.close('MsgBox')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adsmargin10\">\n\t\t<div class=\"adsinlineAndBlock adsflLeft adspadding5\">\n\t\t\t<div id=\"MsgIcon\"></div>\n\t\t</div>\n\t\t<div class=\"adsinlineAndBlock adsflLeft adsValignTop\"  style=\"width:275px;\">\n\t\t\t<span class=\"adsfontSize12 adsblackFnt adsblockElement\">\n\t\t\t\t<strong id=\"MsgHead\"></strong>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement adsfontSize11\" style=\"padding:10px 0\">\n\t\t\t\t<p id=\"MsgContent\"></p>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement\">\n\t\t\t\t<span id=\"MsgButtons\" class=\"adsflLeft adsblockElement\"></span>\n\t\t\t</span>\n\t\t</div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n</div>\n<div id=\"POPUP_BOX\" class=\"adsSmallPopupDivWithoutWidth adsfntFamily adsfontSize11 adsgrayFont\" style=\"display:none;width:450px;\">\n");
      out.write("\t<div id=\"DRAG\" class=\"adspopUpTopBand adspadding5\">\n\t\t<b><span id=\"POPUP_HEAD\"></span></b>\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeConfirm\" onclick=\"DialogBox.close('POPUP_BOX');\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adspadding10\" style=\"font-weight:100px;\" id=\"POPUP_CONTENT\">\n\t\t");
      out.write("\n\t</div>\n</div>\n");
      out.write("\n<!-- Status Message Starts -->\n\n    ");

      // A success message takes priority: eSTATUS is shown only when sSTATUS is absent. The status
      // string forms the CSS class prefixes of the table and icon.
      if(request.getAttribute("sSTATUS") != null || request.getAttribute("eSTATUS") != null) {
        String status = "sucess";
        String msg = "sSTATUS";
        if(request.getAttribute("sSTATUS") == null) {
          status = "Failure";
          msg = "eSTATUS";
        }
    
      out.write("\n    <center>\n      <table width=\"80%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" id=\"statusTable\" class=\"");
      out.print(status);
      out.write("Msg fntSize fntFamily\">\n        <tbody><tr>\n          <td width=\"20\"><div class=\"");
      out.print(status);
      out.write("Icon\"></div></td>\n          <td align=\"center\">&nbsp;&nbsp;");
      // The attribute holds a resource-bundle key, not display text, so it is translated here.
      out.print(i18n.getString((String)request.getAttribute(msg)));
      out.write("</td>\n          <td align=\"right\"><div onclick=\"hideStatus()\" class=\"divCloseBtn\"></div></td>\n        </tr></tbody>\n      </table>\n    </center>\n    ");

    // Setting the attribute to null removes it, so a later include in the same request does not
    // show the message again.
    request.setAttribute(msg, null);
  }
    
      out.write("\n\n  <!-- Status Message Ends -->\n  \n<div class=\"fwIAMParentHolder\" id=\"IAMContent\">\n\n  <div class=\"fwIAMHeader clearfix\">\n    <div class=\"fwIAMHeader-logo fl\"> </div>\n    <div class=\"fwIAMHeader-title fl\">\n      <h1>");
      out.print(i18n.getString("ads.iamapps.title.ibmas400"));
      out.write("<span class=\"adscommon-textcolor\">&nbsp;");
      out.print(i18n.getString("ads.iamapps.title.configuration"));
      out.write("</span></h1>\n      <p>");
      out.print(i18n.getString("ads.iamapps.title.integrate_components"));
      out.write("</p>\n    </div>\n    <div class=\"fwIAMHeader-btn fr\" ");
      // For an additional system, Back reloads that app's config list using the JavaScript-escaped
      // APP_ID and APP_NAME. Otherwise it calls goBack().
      if(isAdditionalSystem){
      out.write("onclick=\"loadConfig('");
      out.print(jsStringValue(request.getParameter("APP_ID")));
      out.write("','");
      out.print(jsStringValue(request.getParameter("APP_NAME")));
      out.write("')\"");
      }else{
      out.write("onclick=\"goBack()\"");
      }
      out.write(">\n      <button class=\"adsfntFamily adsfntSize fwIAMBackButton\" type=\"button\" ><span class=\"fwIAMLeftArrow fl\"></span>");
      out.print(i18n.getString("ads.iamapps.title.back_to_list"));
      out.write("</button>\n    </div>\n  </div>\n\n   \n\n\n  <div class=\"content\" style=\"display:block;\">\n  ");
      // The action URL carries the URL-encoded APP_ID and APP_NAME, plus cId when editing.
      // ibmas400Validate() must return true before the browser submits.
      out.write("\n\n    <div class=\"fwIAMField-form\">\n    <form name=\"CONFIG_FORM\" action='IAMAction.do?methodToCall=update&selectedTab=configuration&selectedTile=IAMApps&APP_ID=");
      out.print(urlParamValue(request.getParameter("APP_ID")));
      out.write("&APP_NAME=");
      out.print(urlParamValue(request.getParameter("APP_NAME")));
      out.print(cId);
      out.write("' enctype=\"multipart/form-data\" method=\"POST\" onsubmit=\"return ibmas400Validate()\">\n      <table width=\"450\" align=\"center\">\n        <tr style=\"display:none;\">\n          <td class=\"ar\"><span class=\"fwIAMDropDown-td-align\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.title.modules"));
      out.write(" :</span></td>\n          <td class=\"fwIAMDropDown-td\">\n          <!-- Modules Starting -->\n            <div id=\"modulelist\" class=\"fwIAMField clearfix\" name=\"gapp\">\n                <label class=\"fwIAMDropDown\"> ");
      out.print(i18n.getString("ads.iamapps.title.all"));
      out.write("</label>\n                <span class=\"drop-icon fr\"></span>\n            </div>\n            <div class=\"fwIAMModuleDD\" name=\"gapp\">\n              </br>\n              <ul class=\"fwDDOverflow\">\n                <li>\n                  <label>\n                    <input type=\"checkbox\" id=\"PASSWORD_SYNC\" checked=\"true\" name=\"selectedModules\" value=\"Password Sync\">");
      out.print(i18n.getString("ads.iamapps.modules.password_sync"));
      out.write("\n                  </label>\n                </li>\n              </ul>\n            </div>\n            <input type=\"hidden\" id=\"MODULES\" name=\"MODULES\" value=\"ALL\"/>\n          <!-- Modules Ending -->  \n          </td>\n        </tr>\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.system_name_or_ip"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"HOST_NAME\" name=\"HOST_NAME\" ");
// A field receives a value only when HOST supplied one. StrUtil.encodeURIComponent prepares it for
// the single-quoted attribute.
if(HOST_NAME !=null){
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(HOST_NAME));
      out.write('\'');
}
      out.write(" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr id=\"HOST_DISPLAY_NAME_ROW\">\n          <td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.domain_display_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"HOST_DISPLAY_NAME\" name=\"HOST_DISPLAY_NAME\" ");
if(HOST_DISPLAY_NAME !=null){
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(HOST_DISPLAY_NAME));
      out.write('\'');
}
      out.write(" class=\"fwIAMField-txtbox\" maxlength=\"250\"></td>\n        </tr>\t\t\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.user_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"USER_NAME\" name=\"USER_NAME\" ");
if(USER_NAME !=null){
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(USER_NAME));
      out.write('\'');
}
      out.write(" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.password"));
      // The password input is always rendered empty, even in edit mode, so an update posts
      // whatever the user types now.
      out.write(" :</td>\n           <td><input type=\"password\" id=\"PASSWORD\" name=\"PASSWORD\" class=\"fwIAMField-txtbox\" autocomplete=\"off\"></td>\n        </tr>\n        <tr>\n          <td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.desc"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"DESCRIPTION\" ");
if(DESCRIPTION !=null){
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(DESCRIPTION));
      out.write('\'');
}
      out.write(" name=\"DESCRIPTION\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr style=\"");
      // The row is hidden rather than omitted, so the layout is the same whether or not custom
      // options are shown.
      if(!isCustomOptionsAvailable){
      out.write("display:none;");
      }
      out.write("\">\n            ");
 if(isCustomOptionsAvailable){ 
      out.write("\n              ");
      // Includes the custom options page into the current writer without flushing first. Its
      // output must therefore supply the cells of this table row.
      JspRuntimeLibrary.include(request, response, customOptionsURL, out, false);
      out.write("\n            ");
 } 
      out.write("\n        </tr>\n        <tr>\n          <td></td>\n          <td><table>\n              <tr>\n                <input type=\"hidden\" name=\"PARAMS\" id=\"PARAMS\"/>\n                <td><input type=\"submit\" value=\"");
      // Shows the save or update label chosen above from the bundle key in operation.
      out.print(i18n.getString(operation));
      out.write("\" class=\"fwIAMField-btn adsFlatButton adscommon-bgcolor\"></td>\n                <td><input type=\"button\" value=\"");
      out.print(i18n.getString("ads.iamapps.title.cancel"));
      out.write("\" ");
      // Cancel uses the same navigation rule as the Back button in the header, so the two controls
      // always lead to the same place.
      if(isAdditionalSystem){
      out.write("onclick=\"loadConfig('");
      out.print(jsStringValue(request.getParameter("APP_ID")));
      out.write("','");
      out.print(jsStringValue(request.getParameter("APP_NAME")));
      out.write("')\"");
      }else{
      out.write("onclick=\"goBack()\"");
      }
      // setModules() runs after the form markup exists, so it can find the module checkboxes and
      // the MODULES field.
      out.write(" class=\"fwIAMField-btn wht-btn\"></td>\n              </tr>\n            </table></td>\n        </tr>\n      </table>\n      </form>\n    </div>\n  \n  </div> \n<script>\n  setModules();\n</script>\n</div>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException is swallowed so the page can end silently; every other throwable is
      // handed on.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Buffered output is flushed if part of the response has already been sent, and discarded
        // otherwise, so the error page starts from a clean buffer.
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        // The page context routes the error to the configured error handling. Before the context
        // exists, the throwable is wrapped in a ServletException.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including the early exits above, so each context from getPageContext
      // goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
