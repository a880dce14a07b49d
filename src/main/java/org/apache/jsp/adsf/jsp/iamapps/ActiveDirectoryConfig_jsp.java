/*
 * Renders the add-or-edit form for an Active Directory domain configuration from request
 * attributes that earlier request handling sets: HOST holds an existing host's details,
 * DOMAIN_HASH the domains offered, and POLICIES the policy list embedded into the page script,
 * plus flags for custom options and additional systems. _jspService rejects methods other than
 * GET, POST and HEAD, sets up the page context and writer, and reads those attributes into locals.
 * It then writes the status banner, the header, either an error notice or the form, and an inline
 * script block. scriptValue and queryValue escape request parameters before they go into
 * JavaScript string literals or the form's action query. The form posts as multipart to
 * IAMAction.do with methodToCall=update, and the client-side activeDirectoryValidate decides
 * whether it is submitted.
 */
package org.apache.jsp.adsf.jsp.iamapps;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The container calls _jspInit once per instance, _jspService on each request and _jspDestroy on
 * unload. The two interfaces let it ask for included-file dependencies and import lists.
 */
public final class ActiveDirectoryConfig_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Shared by all instances: it supplies the JSP application context in _jspInit and creates and
   * releases the PageContext for each request.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    // Records the included dialog fragment so the container can detect when that dependency
    // changes; the map has exactly one entry.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(1);
    _jspx_dependants.put("/adsf/jsp/common/components/DialogBox.jspf", Long.valueOf(1507644414000L));
  }

  static {
    // Returned by getPackageImports and getClassImports so the runtime knows which packages and
    // classes this page imports.
    _jspx_imports_packages = new java.util.HashSet<java.lang.String>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("com.calvodex.ads.fw.i18n");
    _jspx_imports_packages.add("org.json");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_classes = new java.util.HashSet<java.lang.String>();
    _jspx_imports_classes.add("java.util.Iterator");
    _jspx_imports_classes.add("java.util.Locale");
    _jspx_imports_classes.add("com.calvodex.ads.fw.util.StrUtil");
  }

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

  public void _jspInit() {
    // Both are set once per instance, before any request is served.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * Nothing is held per instance that needs releasing.
   */
  public void _jspDestroy() {
  }

  /**
   * Null passes through unchanged, and JspWriter.print then writes the text null. Any other value
   * is escaped so it can sit inside the single-quoted JavaScript arguments of loadConfig('…','…')
   * and the script block.
   */
  private static String scriptValue(String value) {
    return value == null ? null : StrUtil.scriptEscapeUtil(value);
  }

  /**
   * URI-encodes the value, then turns any single quote the encoder left into %27. The form's
   * action attribute is delimited by single quotes, so a raw quote would end it. Null passes
   * through as null.
   */
  private static String queryValue(String value) {
    return value == null ? null : StrUtil.encodeURIComponent(value).replace("'", "%27");
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Error dispatches are let through with any method so error handling can render this page;
    // every other method except GET, POST and HEAD gets a 405.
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
      // Arguments: no error page URL, session required, an 8192-byte buffer and autoflush on. The
      // buffer is what the catch block clears or flushes when an error occurs.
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
      out.write("  \n\n\n\n\n\n\n\n\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"styles/adsf/flat/Style.css\">\n<script type=\"text/javascript\" src=\"adsf/js/common/jquery/jquery-1.8.1.min.js\"></script>\n\n");
      out.write("  \n<script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/AppsHandler.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/IAMApps.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/components/DialogBox.js\"></script>\n\n");

	// Every visible label below is looked up by key in this request-specific bundle.
	ADSResourceBundle i18n=I18N.getInstance().getBundle(request);
	JSONObject hostDetails = (JSONObject)request.getAttribute("HOST");
	// The presence of the HOST attribute alone decides edit mode; its contents are read further
	// down.
	boolean editMode=(hostDetails==null)?false:true;
	// parseBoolean gives false for null or for any text other than "true" in any case, so a
	// missing attribute hides the custom options row.
	boolean isCustomOptionsAvailable=Boolean.parseBoolean((String)request.getAttribute("ENABLE_CUSTOM_OPTIONS"));
	// If set, the attribute must be a Boolean, which the cast unboxes; when absent the flag is
	// false. Any other type throws ClassCastException, which the outer catch handles.
	boolean isAdditionalSystem=(request.getAttribute("ADDITIONAL_SYSTEM") != null?(boolean)request.getAttribute("ADDITIONAL_SYSTEM"):false);
	String customOptionsURL=null;
	// Each value is a Properties object holding DOMAIN_NAME and DOMAIN_DISPLAY_NAME; the keys
	// serve only for lookup when the dropdown is built.
	java.util.Hashtable domainHash=(java.util.Hashtable)request.getAttribute("DOMAIN_HASH");
	if(isCustomOptionsAvailable)
	{
		// The URL is read only when custom options are enabled and is passed to the include
		// further down.
		customOptionsURL=(String)request.getAttribute("CUSTOM_OPTIONS_URL");
	}
	
	String DOMAIN_NAME = null;
    String DOMAIN_DISPLAY_NAME = null;
	String DC_NAME = null;
	String APP_CONFIG_ID = null;
	String DESCRIPTION = null;
	String USER_NAME = null;
	String POLICY = "[]";
	String cId = "";
	// Holds a bundle key for the submit button label, not the label text; it switches to the
	// update key when an APP_CONFIG_ID is present.
	String operation = "ads.common.button.save";
	boolean ASSIGN_ALL_POLICIES = true; 
	boolean AUTO_LINK_USER = false;
	boolean update = false; 
	JSONArray policies = (JSONArray)request.getAttribute("POLICIES");
	// org.json get throws JSONException when a key is absent, so HOST must carry HOST_NAME and
	// DESCRIPTION. The display name is optional and is guarded by has.
	if(hostDetails!=null)
	{
		DOMAIN_NAME=(String)hostDetails.get("HOST_NAME");
        if(hostDetails.has("HOST_DISPLAY_NAME")){
            DOMAIN_DISPLAY_NAME=(String)hostDetails.get("HOST_DISPLAY_NAME");
        }
		DESCRIPTION=(String)hostDetails.get("DESCRIPTION");
		// Update mode needs both the HOST attribute and the APP_CONFIG_ID parameter. HOST alone
		// pre-fills the fields but keeps the save label and an editable domain dropdown. Example:
		// APP_CONFIG_ID=7 gives cId "&APP_CONFIG_ID=7", which is appended to the form action.
		if(request.getParameter("APP_CONFIG_ID")!=null)
		{
			update = true;
			APP_CONFIG_ID= request.getParameter("APP_CONFIG_ID");
			cId = "&APP_CONFIG_ID=" + queryValue(request.getParameter("APP_CONFIG_ID"));
			operation = "ads.common.button.update";
		}
	}

      out.write('\n');
      out.write('\n');
      out.write("\n<div class=\"adsfntFamily adsfntSize adsgrayfont\" id=\"MsgBox\" style=\"display:none\">\n\t<div class=\"adspopUpTopBand adspadding5\" onmousedown=\"DialogBox.captureDialog();\" onmouseup=\"DialogBox.releaseDialog();\">\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeDiv\" onclick=\"DialogBox.close('MsgBox')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adsmargin10\">\n\t\t<div class=\"adsinlineAndBlock adsflLeft adspadding5\">\n\t\t\t<div id=\"MsgIcon\"></div>\n\t\t</div>\n\t\t<div class=\"adsinlineAndBlock adsflLeft adsValignTop\"  style=\"width:275px;\">\n\t\t\t<span class=\"adsfontSize12 adsblackFnt adsblockElement\">\n\t\t\t\t<strong id=\"MsgHead\"></strong>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement adsfontSize11\" style=\"padding:10px 0\">\n\t\t\t\t<p id=\"MsgContent\"></p>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement\">\n\t\t\t\t<span id=\"MsgButtons\" class=\"adsflLeft adsblockElement\"></span>\n\t\t\t</span>\n\t\t</div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n</div>\n<div id=\"POPUP_BOX\" class=\"adsSmallPopupDivWithoutWidth adsfntFamily adsfontSize11 adsgrayFont\" style=\"display:none;width:450px;\">\n");
      out.write("\t<div id=\"DRAG\" class=\"adspopUpTopBand adspadding5\">\n\t\t<b><span id=\"POPUP_HEAD\"></span></b>\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeConfirm\" onclick=\"DialogBox.close('POPUP_BOX');\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adspadding10\" style=\"font-weight:100px;\" id=\"POPUP_CONTENT\">\n\t\t");
      out.write("\n\t</div>\n</div>\n");
      out.write("\n<!-- Status Message Starts -->\n\n    ");

      // Shows the banner when either attribute is set, and the success one wins if both are.
      // status becomes a prefix for the CSS class names written next, for example statusMsg and
      // statusIcon.
      if(request.getAttribute("sSTATUS")!=null || request.getAttribute("eSTATUS")!=null){
        String status = "sucess";
        String msg    = "sSTATUS";
        if(request.getAttribute("sSTATUS")==null) {
          status = "Failure";
          msg    = "eSTATUS";
        }

      out.write("\n    <center>\n      <table width=\"80%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" id=\"statusTable\" class=\"");
      out.print(status);
      out.write("Msg fntSize fntFamily\">\n        <tbody><tr>\n          <td width=\"20\"><div class=\"");
      out.print(status);
      out.write("Icon\"></div></td>\n          <td align=\"center\">&nbsp;&nbsp;");
      // The attribute holds a bundle key, not message text.
      out.print(i18n.getString((String) request.getAttribute(msg)));
      out.write("</td>\n          <td align=\"right\"><div onclick=\"hideStatus()\" class=\"divCloseBtn\"></div></td>\n        </tr></tbody>\n      </table>\n    </center>\n    ");

    // Clears the attribute so any later reader of it in this request sees null and does not show
    // the same banner again.
    request.setAttribute(msg, null);
  }

      out.write("\n\n  <!-- Status Message Ends -->\n  \n<div class=\"fwIAMParentHolder\" id=\"IAMContent\">\n\n  <div class=\"fwIAMHeader clearfix\">\n    <div class=\"fwIAMHeader-logo fl\"> </div>\n    <div class=\"fwIAMHeader-title fl\">\n      <h1>");
      out.print(i18n.getString("ads.iamapps.title.active_directory"));
      out.write("<span class=\"adscommon-textcolor\">&nbsp;");
      out.print(i18n.getString("ads.iamapps.title.configuration"));
      out.write("</span></h1>\n      <p>");
      out.print(i18n.getString("ads.iamapps.title.integrate_components"));
      out.write("</p>\n    </div>\n    <div class=\"fwIAMfwIAMHeader-btn fr\" ");
// An additional system goes back to its app configuration through loadConfig with the escaped
// APP_ID and APP_NAME; otherwise goBack is used.
if(isAdditionalSystem){
      out.write("onclick=\"loadConfig('");
      out.print(scriptValue(request.getParameter("APP_ID")));
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(scriptValue(request.getParameter("APP_NAME")));
      out.write('\'');
      out.write(')');
      out.write('"');
} else {
      out.write("onclick=\"goBack()\"");
}
      out.write(">\n      <button class=\"adsfntFamily adsfntSize fwIAMBackButton\" type=\"button\" ><span class=\"fwIAMLeftArrow fl\"></span>");
      out.print(i18n.getString("ads.iamapps.title.back_to_list"));
      out.write("</button>\n    </div>\n  </div>\n\n   \n\n\n  <div class=\"content\" style=\"display:block;\">\n  ");

  // When set, this bundle key replaces the whole form with an important notice, but the script
  // block after the else branch is still written.
  String adErrorMessage = (String)request.getAttribute("SHOW_AD_PROVIDER_ERROR");
  if(adErrorMessage != null){

      out.write("\n      <div class=\"fwIAMImpMsg\" style=\"width:466px;\">\n        <p><strong class=\"red\">");
      out.print(i18n.getString("ads.iamapps.title.important"));
      out.write(":</strong> ");
      out.print(i18n.getString(adErrorMessage) );
      out.write("</p>\n      </div>\t  \n\t  ");

  } else{

      out.write("\n  ");
      // APP_ID and APP_NAME go through queryValue, and cId was already encoded when it was built,
      // so the quoted action stays intact.
      out.write("\n    <div class=\"fwIAMField-form\" style=\"width:700px\">\n    <form name=\"CONFIG_FORM\" action='IAMAction.do?methodToCall=update&selectedTab=configuration&selectedTile=IAMApps&APP_ID=");
      out.print(queryValue(request.getParameter("APP_ID")));
      out.write("&APP_NAME=");
      out.print(queryValue(request.getParameter("APP_NAME")));
      out.print( cId );
      out.write("' enctype=\"multipart/form-data\" method=\"POST\" onsubmit=\"return activeDirectoryValidate()\">\n      <table width=\"700\" align=\"center\" style=\"table-layout: fixed;\">\n        <tr style=\"display:none;\">\n          <td class=\"ar\"><span class=\"fwIAMDropDown-td-align\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.title.modules"));
      out.write(" :</span></td>\n          <td class=\"fwIAMDropDown-td\">\n          <!-- Modules Starting -->\n            <div id=\"modulelist\" class=\"fwIAMField clearfix\" name=\"gapp\">\n                <label class=\"fwIAMDropDown\"> ");
      out.print(i18n.getString("ads.iamapps.title.all"));
      out.write("</label>\n                <span class=\"drop-icon fr\"></span>\n            </div>\n            <div class=\"fwIAMModuleDD\" name=\"gapp\">\n              </br>\n              <ul class=\"fwDDOverflow\">\n                <li>\n                  <label>\n                    <input type=\"checkbox\" id=\"PASSWORD_SYNC\" checked=\"true\" name=\"selectedModules\" value=\"Password Sync\">");
      out.print(i18n.getString("ads.iamapps.modules.password_sync"));
      out.write("\n                  </label>\n                </li>\n              </ul>\n            </div>\n            <input type=\"hidden\" id=\"MODULES\" name=\"MODULES\" value=\"ALL\"/>\n          <!-- Modules Ending -->  \n          </td>\n        </tr>\n<!--        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.domain_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"DOMAIN_NAME\" name=\"DOMAIN_NAME\" ");
      // This row sits inside an HTML comment, so browsers ignore it. The live domain value is the
      // hidden HOST_NAME input further down.
      if(DOMAIN_NAME!=null){ out.write("value='");
      out.print(StrUtil.encodeURIComponent(DOMAIN_NAME) );
      out.write('\'');
 } 
      out.write(" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n-->\n\t\t<tr>\n\t\t\t<td class=\"flatPolicies\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.domain_name"));
      out.write(" :</td>\n\t\t\t<td class=\"policies-td\">\n\t\t\t  <!-- Policies Starting -->\n\t\t\t\t<div id=\"policylist\" class=\"policies clearfix customClass\" ");
// In update mode the dropdown is greyed out and gets an empty onclick, so the domain cannot be
// changed.
if(update){ out.write("style=\"background-color: rgb(225,225,225);\""); } 
      out.write(" name=\"gapp\" onclick=\"");
if(!update){ out.write("rollDownDomains()"); } 
      out.write("\">\n\t\t\t\t\t<label class=\"policies-dropdown\" id=\"DOMAIN_OPTION\"> ");
      out.print(i18n.getString("ads.nonad.pwdsync.activedirectory.select_domain"));
      // The server receives this hidden HOST_NAME input. It starts empty and is filled by
      // selectDomain on click, or by the ready handler in update mode.
      out.write("</label>\n\t\t\t\t\t<input type=\"hidden\" id=\"DOMAIN_NAME\" name=\"HOST_NAME\" value=\"\"/>\n\t\t\t\t\t<span class=\"drop-icon fr\"></span>\n\t\t\t\t</div>\n\t\t\t\t<div class=\"drop-down-domainlist customClassDD\" name=\"gapp\" id=\"domainDropDown\" style=\"display: none;left : 5px; top : 21px;\">\n\t\t\t\t  <ul class=\"policies-overflow\">\n\t\t\t\t\t\n\t\t\t\t\t");

						// Each Properties entry becomes one list item, in Hashtable enumeration
						// order rather than sorted order. Clicking an item calls selectDomain,
						// closes the list, and passes the item's id (the domain name) to
						// uncheckSameDomainPolicies.
						Enumeration en=domainHash.keys();
						while(en.hasMoreElements())
						{
							Properties prop = (Properties)domainHash.get(en.nextElement());
							String domainName = prop.getProperty("DOMAIN_NAME"); //No I18N
                            // The display name is escaped because it is written as the second
                            // single-quoted argument of selectDomain.
                            String domainDisplayName = StrUtil.scriptEscapeUtil(prop.getProperty("DOMAIN_DISPLAY_NAME")); //No I18N
				
      out.write("\n\t\t\t\t\t<li onclick=\"selectDomain('");
      out.print(domainName );
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(domainDisplayName );
      out.write("');rollDownDomains();uncheckSameDomainPolicies(id);\" id=\"");
      out.print(domainName);
      out.write("\">\n\t\t\t\t\t  <label>\n\t\t\t\t\t\t");
      out.print(domainName);
      out.write("\n\t\t\t\t\t  </label>\n\t\t\t\t\t</li>\n\t\t\t\t\t");
 
						}
					
      out.write("\n\t\t\t\t  </ul>\n\t\t\t\t</div>\n\t\t\t  <!-- Policies Ending -->  \n\t\t\t</td>\n\t\t</tr>\n\n\t\t<tr>\n\t\t\t<td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.domain_display_name"));
      out.write(" :</td>\n\t\t\t<td><input type=\"text\" id=\"DOMAIN_DISPLAY_NAME\" name=\"HOST_DISPLAY_NAME\" style=\"background-color: rgb(225,225,225);\" ");
      // The field is readonly: on the client, selectDomain fills it from the chosen list item, and
      // in edit mode it starts with the URI-encoded stored display name.
      if(DOMAIN_DISPLAY_NAME!=null){ out.write("value='");
      out.print(StrUtil.encodeURIComponent(DOMAIN_DISPLAY_NAME) );
      out.write('\'');
 } 
      out.write("  class=\"fwIAMField-txtbox\" readonly=\"\" /></td>\n\t\t\t<td><div class=\"showDisplayName\" style=\"position:relative;\"><img height=\"13px\" style=\"border:0;cursor:pointer;margin-left:12px;\" src=\"images/help_icon.gif\" class=\"fl\" /><div id=\"showDisplayNameText\" style=\"display:none; position:absolute;\" class=\"fwIAMSSOTooltip\">");
      out.print(i18n.getString("ads.iamapps.config.fields.ad_domain_display_name_note"));
      out.write("</div></div></td>\n\t\t</tr>\n\n        <tr>\n\t\t\t<td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.desc"));
      out.write(" :</td>\n\t\t\t<td><input type=\"text\" id=\"DESCRIPTION\" ");
      if(DESCRIPTION!=null){ out.write("value='");
      out.print(StrUtil.encodeURIComponent(DESCRIPTION) );
      out.write('\'');
 } 
      out.write(" name=\"DESCRIPTION\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n\n        <tr style=\"");
// The row is hidden and nothing is included when custom options are off.
if(!isCustomOptionsAvailable){ out.write("display:none;"); }
      out.write("\">\n            ");
if(isCustomOptionsAvailable){ 
      out.write("\n              ");
      // With flush false, this page's buffered output is not flushed before the included resource
      // writes into the same response.
      JspRuntimeLibrary.include(request, response, customOptionsURL, out, false);
      out.write("\n            ");
 } 
      out.write("\n        </tr>\n        <tr>\n          <td></td>\n          <td><table>\n              <tr>\n                <input type=\"hidden\" name=\"PARAMS\" id=\"PARAMS\"/>\n                <td><input type=\"submit\" value=\"");
      // Shows either the save or the update label, depending on the key chosen earlier.
      out.print(i18n.getString(operation));
      out.write("\" class=\"fwIAMField-btn adsFlatButton adscommon-bgcolor\"></td>\n                <td><input type=\"button\" value=\"");
      out.print(i18n.getString("ads.iamapps.title.cancel"));
      out.write("\" ");
// Cancel uses goBack only for a new configuration that is not an additional system; in every other
// case it reloads the app configuration through loadConfig.
if ( hostDetails == null && !isAdditionalSystem ){
      out.write("onclick=\"goBack()\"");
     } else { 
      out.write("onclick=\"loadConfig('");
      out.print(scriptValue(request.getParameter("APP_ID")));
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(scriptValue(request.getParameter("APP_NAME")));
      out.write('\'');
      out.write(')');
      out.write('"');
 } 
      out.write(" class=\"fwIAMField-btn wht-btn\"></td>\n              </tr>\n            </table></td>\n        </tr>\n      </table>\n      </form>\n    </div>\n\t<div id=\"note\" class=\"fwIAMImpMsg\"> \n\t\t<p><span class=\"fl\" style=\"\"><b class=\"redFont\">");
      out.print(i18n.getString("ads.iamapps.config.note"));
      out.write("</b></br></span>\n\t\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"5\" class=\"fntFamily fntSize\" style=\"margin-left:30px;\">\n\t\t\t<tbody>\n\t\t\t\t<tr id=\"messageSizeWarning\">\n\t\t\t\t\t\t<td align=\"right\"><div class=\"common-bgcolor dotBg\"><span class=\"dot blockElement\"></span></div></td>\n\t\t\t\t\t\t<td>&nbsp;&nbsp;&nbsp;");
      out.print(i18n.getString("ads.iamapps.activedirectory.domain_selection_note"));
      out.write(" <a target=\"_blank\" href=\"/help/admin-guide/Configuration/Self-Service/password-synchronizer-ad.html\">");
      out.print(i18n.getString("ads.iamapps.description.knowmore"));
      out.write("</a> </td>\n\t\t\t\t</tr>\n\t\t\t</tbody>\n\t\t</table>\n\t\t</p>\n\t</div>\n  ");
 } 
      // POLICIES must be set on every request, because toString is called whichever branch ran
      // above. The JSON is placed in a single-quoted JavaScript string that checkDuplicatePolicy
      // later parses with JSON.parse.
      out.write("\n  </div> \n<script>\n  setModules();\n  var policies = '");
      out.print(policies.toString());
      // On document ready the hidden domain field is first cleared, and update mode then refills
      // it with the stored domain.
      out.write("';\n$(document).ready(function()\n{\n\t$('#DOMAIN_NAME').val('');//No I18N\n\t//$('#DOMAIN_DISPLAY_NAME').val('');//No I18N\n\t");
// Update mode shows the stored domain as the label and hidden value, then disables the policies
// already tied to that domain through removeSameDomainPolicy.
if(update){  
      out.write("\n\t$('#DOMAIN_OPTION').text('");
      out.print(scriptValue(DOMAIN_NAME));
      out.write("'); //No I18N\n\t\n\t$('#DOMAIN_OPTION').text('");
      out.print(scriptValue(DOMAIN_NAME));
      out.write("');//No I18N\n\t$('#DOMAIN_NAME').val('");
      out.print(scriptValue(DOMAIN_NAME));
      out.write("');//No I18N\n\t//selectDomain('");
      out.print(scriptValue(DOMAIN_NAME));
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(scriptValue(DOMAIN_NAME));
      out.write("');\n\tremoveSameDomainPolicy('");
      out.print(scriptValue(DOMAIN_NAME));
      out.write("');\n\t");
} 
      // activeDirectoryValidate blocks submission in demo mode, when no domain is chosen, when the
      // description is 250 characters or longer, or when no policy is selected. Otherwise it
      // writes the checked module ids as JSON into PARAMS. Example: with only PASSWORD_SYNC
      // checked, PARAMS becomes {"MODULES":"PASSWORD_SYNC"}.
      out.write("\n\t\n\tvar filterBtn = $('#domainSelect'); //No I18N\n\tif(filterBtn!=null)filterBtn.click(function(){\n\t  $('#domainOptions').toggle(); //No I18N\n\t}\n\t);\n}); \nfunction rollDownDomains()\n{\n\tvar content = $('.drop-down-domainlist');//No I18N\n    $('[class^=\"drop-down\"]').not(content).slideUp('fast');//No I18N\n    content.slideToggle('fast');//No I18N\n}\nfunction selectDomain(id,domDispName)\n{\n\t$('#DOMAIN_OPTION').text(id);//No I18N\n\t$('#DOMAIN_NAME').val(id);//No I18N\n\t$('#DOMAIN_DISPLAY_NAME').val(domDispName);//No I18N\n}\nfunction activeDirectoryValidate() \n{\n\tif(typeof isDemo!=\"undefined\" && isDemo=='true'){demoAlert();return false;}\n\tvar domainName = docid(\"DOMAIN_NAME\").value;//No I18N\n\tif(domainName==\"\")\n\t{\n\t\treturn showADSAlert(jsTitleMsg.ads_common_text_select_domain);\n\t}\n\tif(adsjQuery(\"#DESCRIPTION\").val().length>=250)\n\t{\n\t\treturn showADSAlert(jsTitleMsg.ads_iamapps_config_alert_max_chars_exceeded_desc);\n\t}\n\tif(NoPolicySelected())\n\t{\n\t\treturn showADSAlert(jsTitleMsg.ads_iamapps_config_alert_no_policy_selected);    \n");
      // uncheckSameDomainPolicies first re-enables and shows every POLICY_ARRAY box, so choices
      // from a previously selected domain are reset. It then disables and hides the policies
      // paired with the new domain, and finally re-ticks select-all.
      out.write("\t}\n\tvar checkedModules = $('input[name=\"selectedModules\"]:checked');//No I18N\n\tvar modules=[];\n\tfor(var i=0;i<checkedModules.length;i++)\n\t{\n\t\tmodules.push(checkedModules[i].id);\n\t}\n\t$(\"#PARAMS\").val('{\"MODULES\":\"'+encodeURIComponent(modules)+'\"}');//No I18N\n\treturn true;\n}\nfunction uncheckSameDomainPolicies(id)\n{\n\tvar count=0,selectedPolicies=\"\";\n\tvar policies=$(\"input[name='POLICY_ARRAY']\");//No I18N\n\tfor(var i=0;i<policies.length;i++)\n\t{\n\t\t\tpolicies[i].checked=true;\n\t\t\tpolicies[i].disabled=false;\n\t\t\t$(docid(policies[i].value+\"_li\")).show();\n\t}\n\tfor(var i=0;i<policies.length;i++)\n\t{\n\t\tif(checkDuplicatePolicy(id,policies[i].value))\n\t\t{\n\t\t\tpolicies[i].checked=false;\n\t\t\tpolicies[i].disabled=true;\n\t\t\t$(docid(policies[i].value+\"_li\")).hide();\n\t\t}\n\t}\n\tchangePolicy(null);\n\tdocid(\"selectAll\").checked=true; //No I18N\n\tselectAllOnClick();\n\treturn;\n\tif(count==0)\n\t{\n\t\t$(ele).attr(\"checked\",\"true\");//No I18N\n\t}\n\telse\n\t{\n\t\t$(\"#SELECTED_POLICIES\").text(selectedPolicies);//No I18N\n\t\t$(\"#POLICY\").val(getPolicies());//No I18N\n");
      // checkDuplicatePolicy scans the embedded policies JSON linearly and returns true only when
      // an entry has both the given policy name and the given domain. removeSameDomainPolicy
      // applies the same disabling, then ticks select-all only if every box that is still enabled
      // is checked.
      out.write("\t}\n}\nfunction checkDuplicatePolicy(id,policy)\n{\n\tvar json = JSON.parse(policies);\n\tfor(var i=0;i<json.length;i++)\n\t{\n\t\tif(json[i][\"POLICY_NAME\"]==policy)\n\t\t{\n\t\t\tif(json[i][\"DOMAIN_NAME\"]==id)\n\t\t\t{\n\t\t\t\treturn true;\n\t\t\t}\n\t\t}\n\t}\n\treturn false;\n}\nfunction removeSameDomainPolicy(id)\n{\n\tvar policies=$(\"input[name='POLICY_ARRAY']\");//No I18N\n\tfor(var i=0;i<policies.length;i++)\n\t{\n\t\tif(checkDuplicatePolicy(id,policies[i].value))\n\t\t{\n\t\t\tpolicies[i].checked=false;\n\t\t\tpolicies[i].disabled=true;\n\t\t\t$(docid(policies[i].value+\"_li\")).hide();\n\t\t}\n\t}\n\tvar selectAll = true;\n\tfor(var i=0;i<policies.length;i++)\n\t{\n\t\tif(policies[i].checked!=true && policies[i].disabled==false)\n\t\t{\n\t\t\tselectAll = false;\n\t\t\tbreak;\n\t\t}\n\t}\n\tif(selectAll)\n\t{\n\t\t$('#selectAll').attr('checked', true);//No I18N\n\t}\n}\n$('.showDisplayName').mouseover(function(){//No I18N\n\t$('#showDisplayNameText').show();//No I18N\n});\n$('.showDisplayName').mouseout(function(){//No I18N\n\t$('#showDisplayNameText').hide();//No I18N\n});\n</script>\n</div>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page quietly. For any other error, buffered output is flushed
      // if the response is already committed, or discarded otherwise, and the error is then handed
      // to the page context.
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
        // If the failure came before the page context existed, the error is wrapped in a
        // ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including errors, so the page context is always handed back to the
      // factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
