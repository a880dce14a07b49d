/*
 * Renders the HTML configuration page for one app host. The page has stylesheet and script
 * includes, a hidden message dialog and popup box, an optional status banner, a header with a back
 * button, and a multipart POST form that submits to IAMAction.do with methodToCall=update.
 * _jspService reads the request attributes HOST, ENABLE_CUSTOM_OPTIONS, CUSTOM_OPTIONS_URL,
 * ADDITIONAL_SYSTEM, sSTATUS and eSTATUS, plus the APP_ID, APP_NAME and APP_CONFIG_ID parameters,
 * then writes the markup in one fixed order. When HOST is present, its JSON fields prefill the
 * form. Parameter and host values placed into attributes or inline scripts pass first through
 * escapeHtml, escapeJsAttr or StrUtil.encodeURIComponent.
 */
package org.apache.jsp.adsf.jsp.iamapps;

import com.calvodex.ads.fw.util.StrUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet behind the page: the container calls _jspInit once, then _jspService for each request.
 * The three getters hand the included DialogBox fragment and the import sets to the JSP runtime.
 */
public final class Office365Config_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Shared by all instances; it supplies the application context in _jspInit and a page context
   * for each request.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each included fragment path to its last-modified time in milliseconds; filled once by the
   * static block and never changed afterwards.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    // A capacity of 1 matches the single fragment entry added next.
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
    _jspx_imports_classes.add("com.calvodex.ads.fw.util.StrUtil");
  }

  /**
   * Volatile so that values written once in _jspInit are visible to the request threads that later
   * run _jspService.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  public void _jspInit() {
    // Both lookups need the servlet config, so they run here rather than at field initialisation.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * Nothing is released; both fields keep the values set in _jspInit.
   */
  public void _jspDestroy() {
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Any other method, such as PUT or DELETE, gets a 405, unless the request is being dispatched
    // as an error page, where the method of the failed request is kept and the page must still
    // render.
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
      // The content type is set before the page context is created, so the writer obtained from it
      // uses this type.
      response.setContentType("text/html");
      // No error page URL, a session is joined or created, an 8192-byte buffer and autoflush on;
      // the buffer is what lets the catch block discard partial output before the response is
      // committed.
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
      out.write(" ");
      out.write(" \n\n\n\n\n\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"styles/adsf/flat/Style.css\">\n\n");
      out.write(" ");
      out.write(" \n<script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/AppsHandler.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/IAMApps.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/components/DialogBox.js\"></script>\n\n");
      // The bundle is chosen per request and resolves every visible label and the status message
      // key below.
      com.calvodex.ads.fw.i18n.ADSResourceBundle i18n = com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(request);
      // A non-null HOST means an existing host is being edited, and its JSONObject supplies the
      // prefill values; absent, every field starts empty.
      JSONObject hostDetails = (JSONObject)request.getAttribute("HOST");
      boolean editMode = hostDetails != null;
      // parseBoolean(null) is false, so a missing attribute turns custom options off; the
      // attribute must be a String when set, otherwise the cast throws.
      boolean isCustomOptionsAvailable = Boolean.parseBoolean((String) request.getAttribute("ENABLE_CUSTOM_OPTIONS"));
      // When present, the attribute must be a Boolean, which is unboxed here; absent means false.
      // The flag picks loadConfig or goBack for both the back and cancel buttons.
      boolean isAdditionalSystem = request.getAttribute("ADDITIONAL_SYSTEM") != null ? (boolean) request.getAttribute("ADDITIONAL_SYSTEM") : false; 
      String customOptionsURL = null;
      // The URL is read only when custom options are on, so the include further down never runs
      // with an unset URL.
      if(isCustomOptionsAvailable) {
        customOptionsURL = (String) request.getAttribute("CUSTOM_OPTIONS_URL");
      }
      String HOST_NAME=null;
      String HOST_DISPLAY_NAME=null;
      String APP_CONFIG_ID=null;
      String DESCRIPTION=null;
      String CLIENT_ID=null;
      String CLIENT_SECRET=null;
      String AUTH_TOKEN=null;
      String USER_NAME=null;
      String POLICY="[]";
      // Empty by default, so a new configuration adds nothing to the form action.
      String cId="";
      // A resource key for the submit button label, not the label itself.
      String operation="ads.common.button.save";
      boolean ASSIGN_ALL_POLICIES=true;
      boolean AUTO_LINK_USER=false;
      if(hostDetails!=null)
      {
          // get() throws JSONException when a key is missing, so HOST must carry HOST_NAME,
          // USER_NAME and DESCRIPTION as strings; optString lets the display name be absent and
          // leaves it null.
          HOST_NAME = (String)hostDetails.get("HOST_NAME");
          HOST_DISPLAY_NAME = hostDetails.optString("HOST_DISPLAY_NAME",null);
          USER_NAME = (String)hostDetails.get("USER_NAME");
          DESCRIPTION = (String)hostDetails.get("DESCRIPTION");

          // PARAMS is optional, and inside it CLIENT_ID and CLIENT_SECRET are each optional; a
          // missing one stays null and its input gets no value.
          if(hostDetails.has("PARAMS")){
              JSONObject params = (JSONObject)hostDetails.get("PARAMS");
              CLIENT_ID = params.has("CLIENT_ID") ? (String)params.get("CLIENT_ID"):null;
              CLIENT_SECRET = params.has("CLIENT_SECRET") ? (String)params.get("CLIENT_SECRET"):null;
          }
        
        
        
        
        // APP_CONFIG_ID is honoured only when HOST is also present. For example, with
        // APP_CONFIG_ID=7, cId becomes "&APP_CONFIG_ID=7" and the button key becomes
        // ads.common.button.update; without HOST the parameter is ignored and the label stays
        // save.
        if(request.getParameter("APP_CONFIG_ID")!=null)
        {
            APP_CONFIG_ID=request.getParameter("APP_CONFIG_ID");
            cId="&APP_CONFIG_ID="+request.getParameter("APP_CONFIG_ID");
            operation="ads.common.button.update";
        }
      }
      out.write("\n");
      out.write("\n");
      out.write("<div class=\"adsfntFamily adsfntSize adsgrayfont\" id=\"MsgBox\" style=\"display:none\">\n\t<div class=\"adspopUpTopBand adspadding5\" onmousedown=\"DialogBox.captureDialog();\" onmouseup=\"DialogBox.releaseDialog();\">\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeDiv\" onclick=\"DialogBox.close('MsgBox')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adsmargin10\">\n\t\t<div class=\"adsinlineAndBlock adsflLeft adspadding5\">\n\t\t\t<div id=\"MsgIcon\"></div>\n\t\t</div>\n\t\t<div class=\"adsinlineAndBlock adsflLeft adsValignTop\"  style=\"width:275px;\">\n\t\t\t<span class=\"adsfontSize12 adsblackFnt adsblockElement\">\n\t\t\t\t<strong id=\"MsgHead\"></strong>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement adsfontSize11\" style=\"padding:10px 0\">\n\t\t\t\t<p id=\"MsgContent\"></p>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement\">\n\t\t\t\t<span id=\"MsgButtons\" class=\"adsflLeft adsblockElement\"></span>\n\t\t\t</span>\n\t\t</div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n</div>\n<div id=\"POPUP_BOX\" class=\"adsSmallPopupDivWithoutWidth adsfntFamily adsfontSize11 adsgrayFont\" style=\"display:none;width:450px;\">\n");
      out.write("\t<div id=\"DRAG\" class=\"adspopUpTopBand adspadding5\">\n\t\t<b><span id=\"POPUP_HEAD\"></span></b>\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeConfirm\" onclick=\"DialogBox.close('POPUP_BOX');\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adspadding10\" style=\"font-weight:100px;\" id=\"POPUP_CONTENT\">\n\t\t");
      out.write("\n\t</div>\n</div>\n");
      out.write("\n<!-- Status Message Starts -->\n\n    ");

      // The banner shows when either attribute is set; sSTATUS wins when both are set.
      if (request.getAttribute("sSTATUS")!=null || request.getAttribute("eSTATUS")!=null) {
        String status = "sucess", msg = "sSTATUS";
        if (request.getAttribute("sSTATUS")==null) {
        	status = "Failure";
        	msg = "eSTATUS";
        }
        
      
      out.write("\n    <center>\n      <table width=\"80%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" id=\"statusTable\" class=\"");
      // status is used as a CSS class prefix, so it yields sucessMsg/sucessIcon or
      // FailureMsg/FailureIcon.
      out.print(status);
      out.write("Msg fntSize fntFamily\">\n        <tbody><tr>\n          <td width=\"20\"><div class=\"");
      out.print(status);
      out.write("Icon\"></div></td>\n          <td align=\"center\">&nbsp;&nbsp;");
      // The attribute holds a resource key, which is resolved through the bundle rather than
      // printed directly.
      out.print(i18n.getString((String) request.getAttribute(msg)));
      out.write("</td>\n          <td align=\"right\"><div onclick=\"hideStatus()\" class=\"divCloseBtn\"></div></td>\n        </tr></tbody>\n      </table>\n    </center>\n    ");

    // Clears only the attribute just shown, so a later include in the same request does not repeat
    // it; when both were set, eSTATUS stays.
    request.setAttribute(msg,null);
    }
      out.write("\n\n  <!-- Status Message Ends -->\n  ");
      out.write("\n<div class=\"fwIAMParentHolder\" id=\"IAMContent\">\n\n  <div class=\"fwIAMHeader clearfix\">\n    <div class=\"fwIAMHeader-logo fl\"> </div>\n    <div class=\"fwIAMHeader-title fl\">\n      <h1>");
      out.print(i18n.getString("ads.iamapps.title.office365"));
      out.write("<span class=\"adscommon-textcolor\">&nbsp;");
      out.print(i18n.getString("ads.iamapps.title.configuration"));
      out.write("</span></h1>\n      <p>");
      out.print(i18n.getString("ads.iamapps.title.integrate_components"));
      out.write("</p>\n    </div>\n    <div class=\"fwIAMHeader-btn fr\" ");
      // Additional systems return through loadConfig with the current APP_ID and APP_NAME; all
      // others use goBack. The cancel button repeats this same choice.
      if(isAdditionalSystem) {
        out.write("onclick=\"loadConfig('");
        // The value sits in a single-quoted JS string inside a double-quoted onclick attribute,
        // hence escapeJsAttr; a missing parameter prints as the text null, since JspWriter prints
        // null strings that way.
        out.print(escapeJsAttr(request.getParameter("APP_ID")) );
        out.write('\'');
        out.write(',');
        out.write('\'');
        out.print(escapeJsAttr(request.getParameter("APP_NAME")));
        out.write('\'');
        out.write(')');
        out.write('"');
      } else {
      out.write("onclick=\"goBack()\"");
      }
      out.write(">\n      <button class=\"adsfntFamily adsfntSize fwIAMBackButton\" type=\"button\" ><span class=\"fwIAMLeftArrow fl\"></span>");
      out.print(i18n.getString("ads.iamapps.title.back_to_list"));
      out.write("</button>\n    </div>\n  </div>\n\n   \n\n\n  <div class=\"content\" >\n      <div class=\"fwIAMImpMsg\" style=\"display:none;\">\n        <p><strong class=\"red\">");
      out.print(i18n.getString("ads.iamapps.title.important"));
      out.write(":</strong> ");
      out.print(i18n.getString("ads.iamapps.alert.enable_office365_api"));
      out.write("</p>\n      </div>\n\n    <div class=\"fwIAMField-form\">\n    <form name=\"CONFIG_FORM\" action='IAMAction.do?methodToCall=update&selectedTab=configuration&selectedTile=IAMApps&APP_ID=");
      // The action attribute is single-quoted, so escapeHtml must turn ' into &#39; to keep the
      // value inside it; a missing parameter prints as null.
      out.print( escapeHtml(request.getParameter("APP_ID")) );
      out.write("&APP_NAME=");
      out.print( escapeHtml(request.getParameter("APP_NAME")) );
      // cId starts with "&", which is escaped to "&amp;" here; the browser decodes it back when it
      // reads the attribute, so the submitted URL keeps the parameter.
      out.print( escapeHtml(cId) );
      // multipart/form-data encoding; returning false from o365Validate blocks the submit.
      out.write("' enctype=\"multipart/form-data\" method=\"POST\" onsubmit=\"return o365Validate()\">\n      <table width=\"400\" align=\"center\">\n        <tr style=\"display:none;\">\n          <td class=\"ar\"><span class=\"fwIAMDropDown-td-align\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.title.modules"));
      out.write(" :</span></td>\n          <td class=\"fwIAMDropDown-td\">\n          <!-- Modules Starting -->\n            <div id=\"modulelist\" class=\"fwIAMField clearfix\" name=\"gapp\">\n                <label class=\"fwIAMDropDown\"> ");
      out.print(i18n.getString("ads.iamapps.title.all"));
      // The modules row is hidden; its one checkbox starts checked and the hidden MODULES input is
      // fixed to ALL.
      out.write("</label>\n                <span class=\"drop-icon fr\"></span>\n            </div>\n            <div class=\"fwIAMModuleDD\" name=\"gapp\">\n              </br>\n              <ul class=\"fwDDOverflow\">\n                <li>\n                  <label>\n                    <input type=\"checkbox\" id=\"PASSWORD_SYNC\" checked=\"true\" name=\"selectedModules\" value=\"Password Sync\">");
      out.print(i18n.getString("ads.iamapps.modules.password_sync"));
      out.write("\n                  </label>\n                </li>\n              </ul>\n            </div>\n            <input type=\"hidden\" id=\"MODULES\" name=\"MODULES\" value=\"ALL\"/>\n          <!-- Modules Ending -->  \n          </td>\n        </tr>\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.domain_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"HOST_NAME\" name=\"HOST_NAME\" ");
      // The value attribute is written only when a value is known, so a new configuration shows an
      // empty field; the other prefilled inputs follow the same pattern.
      if(HOST_NAME != null) {
        out.write("value='");
        out.print( StrUtil.encodeURIComponent(HOST_NAME) );
        out.write('\'');
      }
      out.write(" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr id=\"HOST_DISPLAY_NAME_ROW\">\n          <td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.domain_display_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"HOST_DISPLAY_NAME\" name=\"HOST_DISPLAY_NAME\" ");
      if(HOST_DISPLAY_NAME != null) {
        out.write("value='");
        out.print( StrUtil.encodeURIComponent(HOST_DISPLAY_NAME) );
        out.write('\'');
      }
      out.write(" class=\"fwIAMField-txtbox\" maxlength=\"250\"></td>\n        </tr>\t\t\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.user_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"USER_NAME\" ");
      if(USER_NAME != null) {
        out.write("value='");
        // Single-quoted attribute, so escapeHtml's &#39; for ' is what keeps the value from
        // closing it.
        out.print( escapeHtml(USER_NAME) );
        out.write('\'');
      }
      out.write(" name=\"USER_NAME\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.password"));
      // The password input is never prefilled, even in edit mode.
      out.write(" :</td>\n          <td><input type=\"password\" id=\"PASSWORD\" name=\"PASSWORD\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr style=\"display:none;\">\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.client_id"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"CLIENT_ID\" ");
      if(CLIENT_ID != null) {
        out.write("value='");
        out.print( escapeHtml(CLIENT_ID) );
        out.write('\'');
      }
      out.write(" name=\"CLIENT_ID\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr style=\"display:none;\">\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.client_secret"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"CLIENT_SECRET\" ");
      if(CLIENT_SECRET != null) {
        out.write("value='");
        out.print( escapeHtml(CLIENT_SECRET) );
        out.write('\'');
      }
      out.write(" name=\"CLIENT_SECRET\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr>\n          <td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.desc"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"DESCRIPTION\" ");
      if(DESCRIPTION != null) {
        out.write("value='");
        out.print( StrUtil.encodeURIComponent(DESCRIPTION) );
        out.write('\'');
      }
      out.write(" name=\"DESCRIPTION\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n         <tr style=\"");
      // The row stays in the markup but is hidden when custom options are off.
      if(!isCustomOptionsAvailable) {
        out.write("display:none;");
      }
      out.write("\">\n            ");
      if(isCustomOptionsAvailable) {
              
      out.write("\n              ");
      // Includes the custom options page into the same writer with flush false, so buffered output
      // is not flushed before the include.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, customOptionsURL, out, false);
      out.write("\n            ");
      }
      out.write("\n        </tr>\n        <tr>\n          <td></td>\n          <td><table>\n              <tr>\n                <input type=\"hidden\" name=\"PARAMS\" id=\"PARAMS\"/>\n                <td><input type=\"submit\" value=\"");
      // Shows Save for a new configuration, or Update when an existing one is being edited.
      out.print(i18n.getString(operation));
      out.write("\" class=\"fwIAMField-btn adsFlatButton adscommon-bgcolor\"></td>\n                <td><input type=\"button\" value=\"");
      out.print(i18n.getString("ads.iamapps.title.cancel"));
      out.write("\" ");
      if(isAdditionalSystem) {
        out.write("onclick=\"loadConfig('");
        out.print(escapeJsAttr(request.getParameter("APP_ID")) );
        out.write('\'');
        out.write(',');
        out.write('\'');
        out.print(escapeJsAttr(request.getParameter("APP_NAME")));
        out.write('\'');
        out.write(')');
        out.write('"');
      } else {
      out.write("onclick=\"goBack()\"");
      }
      out.write(" class=\"fwIAMField-btn wht-btn\"></td>\n              </tr>\n            </table></td>\n        </tr>\n      </table>\n      </form>\n    </div>\n  <div id=\"note\" class=\"fwIAMImpMsg\"> \n\t\t<p><span class=\"fl\" style=\"\"><b class=\"redFont\">");
      out.print(i18n.getString("ads.iamapps.config.note"));
      out.write("</b></br></span>\n\t\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"5\" class=\"fntFamily fntSize\" style=\"margin-left:30px;\">\n\t\t\t<tbody>\n\t\t\t\t<tr id=\"messageSizeWarning\">\n\t\t\t\t\t\t<td align=\"right\"><div class=\"common-bgcolor dotBg\"><span class=\"dot blockElement\"></span></div></td>\n\t\t\t\t\t\t<td>&nbsp;&nbsp;&nbsp;");
      out.print(i18n.getString("ads.iamapps.alert.enable_office365_api"));
      out.write(" </td>\n\t\t\t\t</tr>\n\t\t\t</tbody>\n\t\t</table>\n\t\t</p>\n\t</div>\n  </div> \n<script>\n  setModules();\n</script>\n</div>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException signals that the page deliberately stopped, so it is neither cleared nor
      // reported.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            // Once committed, the output cannot be taken back, so what is buffered is flushed.
            // Otherwise the partial HTML is cleared so that error output starts clean. An
            // IOException here is swallowed so that the original throwable still gets handled.
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        // The page context is null only if getPageContext failed; in that case the throwable is
        // wrapped and rethrown instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit path, including after a handled error, so the page context is always
      // released.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  // Escapes text for use inside an HTML attribute value; null stays null
  private static String escapeHtml(String value) {
    // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
    if (value == null) return null;
    // The capacity is only a starting size; it grows when entities longer than one char are
    // appended.
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        // Each input char is examined once, so the & in an added entity is never escaped again;
        // "&lt;" in the input becomes "&amp;lt;" once, not twice.
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        // Needed because the prefilled value attributes are single-quoted.
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // Escapes text for a quoted JavaScript string inside an HTML attribute; null stays null
  static String escapeJsAttr(String value) {
    // A null input stays null, so a missing parameter still prints as the text null.
    if (value == null) return null;
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (c == '\\' || c == '\'' || c == '"' || c == '&' || c == '<' || c == '>' || c < 0x20) {
        // %04x gives four lowercase hex digits; every escaped char here is below 0x80, so the code
        // is always exactly four digits.
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
