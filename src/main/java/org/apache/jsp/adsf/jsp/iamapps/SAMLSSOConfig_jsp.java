/*
 * Renders an HTML page for configuring SAML single sign-on with an application, built from request
 * attributes and from the request parameters APP_ID, APP_NAME and APP_CONFIG_ID. The service
 * method first rejects unsupported HTTP methods. It then reads the APP_PROPS settings and the
 * optional HOST record to choose labels, visible rows and prefilled values. Next it writes a
 * status banner, a popup of SAML details (login, logout and error URLs plus a fingerprint), and a
 * form that posts to IAMAction.do. Two static helpers escape request text for HTML and for script
 * inside HTML attributes, and every visible label is looked up in one resource bundle chosen per
 * request.
 */
package org.apache.jsp.adsf.jsp.iamapps;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.StrUtil;

import java.text.MessageFormat;

import javax.el.ExpressionFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.JspSourceImports;
import org.apache.tomcat.InstanceManager;
import org.json.JSONObject;

/**
 * The container calls _jspService once per request through HttpJspBase. The two interfaces expose
 * the included dialog fragment and the import lists held in the static fields below.
 */
public final class SAMLSSOConfig_jsp extends HttpJspBase
    implements JspSourceDependent, JspSourceImports {

  /**
   * One factory is shared by all instances. It supplies the application context in _jspInit and
   * hands out and takes back the page context on each request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();
  /**
   * Maps each included fragment path to its last-modified time in milliseconds. The map is filled
   * once in the static block and returned as-is by getDependants.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;
  /**
   * Package and class import sets are built once at class load and returned unchanged by
   * getPackageImports and getClassImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;
  private static final java.util.Set<java.lang.String> _jspx_imports_classes;
  static {
    // The initial capacity of 1 matches the single fragment recorded on the next line.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(1);
    _jspx_dependants.put("/adsf/jsp/common/components/DialogBox.jspf", Long.valueOf(1507644414000L));
    _jspx_imports_packages = new java.util.HashSet<>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("com.calvodex.ads.fw.iamapps.handler");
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
   * Both fields are set once in _jspInit, before the first request reaches _jspService.
   */
  private ExpressionFactory _el_expressionfactory;
  private InstanceManager _jsp_instancemanager;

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
   * Runs once when the servlet starts. It reads the servlet configuration, so it depends on the
   * container having already initialized the servlet.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * Nothing is held that needs releasing when the servlet is taken out of service.
   */
  public void _jspDestroy() {
  }

  /**
   * Replaces the five characters that are significant in HTML with entities, so the text can sit
   * in element content or in a single- or double-quoted attribute. For example, a<b&"c" becomes
   * a&lt;b&amp;&quot;c&quot;. All other characters, newlines included, pass through unchanged. A
   * null input returns null, which JspWriter.print writes as the text null. The builder starts at
   * the input length and grows as entities lengthen the output.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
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

  private static String escapeJsAttr(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        // Backslashes are doubled first in the output, so a backslash already in the input cannot
        // pair with one added for a quote. For example, the input a\' becomes a\\\' and still
        // reads as a backslash followed by a quote.
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '<': sb.append("\\u003c"); break;
        case '>': sb.append("\\u003e"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        // U+2028 and U+2029 end a line inside a string literal in JavaScript engines before
        // ES2019, so they are written as escapes rather than raw.
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default: sb.append(c);
      }
    }
    // JavaScript escaping runs first and HTML escaping second, because the result sits inside an
    // HTML attribute holding script. The browser undoes the entities before the script is parsed.
    // For example, O'Neil becomes O\'Neil and then O\&#39;Neil, and the script finally sees the
    // string literal O\'Neil. Reversing the order would escape the backslashes that the entities
    // produce.
    return escapeHtml(sb.toString());
  }

  /**
   * Handles one request by writing the whole page to a buffered JspWriter taken from the page
   * context. Any Throwable is routed through the catch block, and the page context is returned to
   * the factory in finally on every path.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Only GET, POST and HEAD are served. Any method is accepted when the request is dispatched as
    // an error page. Every other method gets a 405 before a page context or session is created.
    if (!("GET".equals(_jspx_method) || "POST".equals(_jspx_method) || "HEAD".equals(_jspx_method) || javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType()))) {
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
      // The arguments mean: no error page URL, a session is required, an 8192-character buffer,
      // and automatic flushing. Because output is buffered, the catch block can still discard a
      // partial page when nothing has been committed yet.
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
      out.write("  \n\n\n\n\n\n\n\n\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"styles/adsf/flat/Style.css\">\n\n");
      // DialogBox.js provides the dialog operations used by the markup below
      out.write("  \n<script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/AppsHandler.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/iamapps/IAMApps.js\"></script>\n<script type=\"text/javascript\" src=\"adsf/js/common/components/DialogBox.js\"></script>\n");
                                            
											/*Settings of the app are passed in as the APP_PROPS request attribute*/
											JSONObject props = (JSONObject)request.getAttribute("APP_PROPS");
																					
											// These defaults stand when APP_PROPS is missing or
											// empty. Apart from the two URLs, they are resource
											// bundle keys and are only turned into text through rB
											// further down.
											String APP_TITLE = "ads.iamapps.title.dropbox";
											String APP_WARNING_MSG = "ads.iamapps.alert.enable_dropbox_api";
											String SSO_TEMPLATE_URL = null;
											String CUSTOM_OPTIONS_URL = null;
											// Bit 0 (value 1) shows the SAML URL row, and bit 1
											// (value 2) shows the application identifier row. The
											// default of 3 shows both rows.
											int configBit = 3;
											String DOMAIN_LABEL = "ads.iamapps.config.fields.domain_name"; // No I18N
																		
										// An empty JSON object is treated like a missing one, so
										// every default is kept. optInt and optString return the
										// given default when a key is absent.
										if(props != null && props.length()>0)
										{	
											configBit = props.optInt("CONFIG_BIT",3); // No I18N
											APP_TITLE = props.optString("APP_TITLE","ads.iamapps.title.dropbox"); // No I18N
											APP_WARNING_MSG = props.optString("APP_WARNING_MSG","ads.iamapps.alert.enable_dropbox_api"); // No I18N
                                            DOMAIN_LABEL = props.optString("DOMAIN_LABEL","ads.iamapps.config.fields.domain_name"); // No I18N
											// The default SAML URL is only written out, as a
											// hidden field, when bit 0 of configBit is clear.
											if(props.has("DEFAULT_SAML_URL"))
											{
												SSO_TEMPLATE_URL = props.getString("DEFAULT_SAML_URL"); // No I18N
											}
										}
                                        // The bundle is chosen from the request, so every later
                                        // getString call yields text for that request's locale.
                                        ADSResourceBundle rB = I18N.getInstance().getBundle(request);

                                        // From here on DOMAIN_LABEL holds localized text rather
                                        // than a key. It is printed directly as a label and passed
                                        // as the argument to samlAppValidate.
                                        DOMAIN_LABEL = rB.getString(DOMAIN_LABEL); 
																		
							  //Host is already configured if the HOST attribute is not null
							  JSONObject config_props = (JSONObject)request.getAttribute("HOST");
							  
							  boolean addOrupdate = false;
                              // Boolean.parseBoolean returns false for null and for any string
                              // other than "true" in any letter case, so a missing attribute turns
                              // custom options off. The cast requires the attribute, when present,
                              // to be a String.
                              boolean customOptioneEnabled = Boolean.parseBoolean((String)request.getAttribute("ENABLE_CUSTOM_OPTIONS")); // NO I18N
                              // When ADDITIONAL_SYSTEM is present it must be a Boolean; when
                              // absent it counts as false. A true value makes the back button, and
                              // possibly the cancel button, call loadConfig instead of goBack.
                              boolean isSAMLMultipleApps = (request.getAttribute("ADDITIONAL_SYSTEM") != null)?((Boolean)request.getAttribute("ADDITIONAL_SYSTEM")).booleanValue():false; // NO I18N
							  
							  if(config_props != null){
								addOrupdate = true;
							  }
                             
                            if(customOptioneEnabled)    
                            {                 
                              // This URL is the page included inside the form further down when
                              // custom options are enabled.
                              CUSTOM_OPTIONS_URL = (String)request.getAttribute("CUSTOM_OPTIONS_URL");
                            }                           
                    String HOST = null;
					String SAML_URL = null;
					String HOST_DISPLAY_NAME = null; 
					String DESCRIPTION = null;
					String APP_IDENTIFIER = null;
					String MODULES = null;
					String POLICY = "[]";
					String CONFIG_ID = null;
					boolean selectedModule = false;
	  				
					if(config_props != null)
					{						
						// Values are read from the top level of the HOST record. toString accepts
						// non-string JSON values here, but a PARAMS object further down takes
						// precedence.
						SAML_URL = config_props.has("SAML_URL") ? (config_props.get("SAML_URL")).toString() : null;
						APP_IDENTIFIER = config_props.has("APP_IDENTIFIER") ? config_props.get("APP_IDENTIFIER").toString() : null;
						// selectedModule is true when the MODULES text contains SSO anywhere as a
						// substring. The cast throws ClassCastException if MODULES is not a JSON
						// string.
						selectedModule = config_props.has("MODULES") ? ((String)config_props.get("MODULES")).contains("SSO") : false;
					}
					// For a new configuration CONFIG_PARAM stays empty, so the form action carries
					// no APP_CONFIG_ID. creden is the key for the submit button's label.
					String CONFIG_PARAM = "";				
					String creden = "ads.common.button.save";  // No I18N
					boolean  ASSIGN_ALL_POLICIES = true;
					boolean AUTO_LINK_USER = false;
					
					if (config_props != null) 
					{
						// JSONObject.get throws JSONException when a key is absent, so a HOST
						// record without HOST_NAME or DESCRIPTION ends the page in the catch
						// block. HOST_DISPLAY_NAME uses optString and may be missing.
						HOST = (String) config_props.get("HOST_NAME");
						HOST_DISPLAY_NAME = config_props.optString("HOST_DISPLAY_NAME",null);
						DESCRIPTION = (String) config_props.get("DESCRIPTION");
							
						if(config_props.has("PARAMS")){					
							JSONObject params = (JSONObject) config_props.get("PARAMS");
							// When PARAMS is present, its SAML_URL replaces the top-level one, and
							// becomes null if PARAMS lacks it even when the top level had one.
							// MODULES must be present inside PARAMS.
							SAML_URL = params.has("SAML_URL") ? (String)params.get("SAML_URL") : null;
							MODULES = (String) params.get("MODULES");
							selectedModule = MODULES.contains("SSO");	
						}
						// A form counts as an update only when both a HOST record and the
						// APP_CONFIG_ID parameter exist. For example, APP_CONFIG_ID=7 gives
						// CONFIG_PARAM "&APP_CONFIG_ID=7", and the button label switches to the
						// update key.
						if(request.getParameter("APP_CONFIG_ID") != null){	
							CONFIG_ID = request.getParameter("APP_CONFIG_ID");
							CONFIG_PARAM = "&APP_CONFIG_ID=" + request.getParameter("APP_CONFIG_ID");
							creden = "ads.common.button.update"; // No I18N
							
						}
					}  
					// For APP_ID "50", colons are removed from the fingerprint, so "AB:CD:EF"
					// becomes "ABCDEF". replaceAll takes a regular expression, and the colon has
					// no special meaning in one. APP_ID is compared as a string, so "050" does not
					// match.
					String samlFingerprint= (String) request.getAttribute("SAML_FINGERPRINT");//NO I18N
					String appID = request.getParameter("APP_ID"); // No I18N
					if(appID.equals("50")) // NO I18N
					{
						samlFingerprint=samlFingerprint.replaceAll(":",""); // NO I18N
					}
								
					

      out.write('\n');
      out.write('\n');
      out.write("\n<div class=\"adsfntFamily adsfntSize adsgrayfont\" id=\"MsgBox\" style=\"display:none\">\n\t<div class=\"adspopUpTopBand adspadding5\" onmousedown=\"DialogBox.captureDialog();\" onmouseup=\"DialogBox.releaseDialog();\">\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeDiv\" onclick=\"DialogBox.close('MsgBox')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adsmargin10\">\n\t\t<div class=\"adsinlineAndBlock adsflLeft adspadding5\">\n\t\t\t<div id=\"MsgIcon\"></div>\n\t\t</div>\n\t\t<div class=\"adsinlineAndBlock adsflLeft adsValignTop\"  style=\"width:275px;\">\n\t\t\t<span class=\"adsfontSize12 adsblackFnt adsblockElement\">\n\t\t\t\t<strong id=\"MsgHead\"></strong>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement adsfontSize11\" style=\"padding:10px 0\">\n\t\t\t\t<p id=\"MsgContent\"></p>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement\">\n\t\t\t\t<span id=\"MsgButtons\" class=\"adsflLeft adsblockElement\"></span>\n\t\t\t</span>\n\t\t</div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n</div>\n<div id=\"POPUP_BOX\" class=\"adsSmallPopupDivWithoutWidth adsfntFamily adsfontSize11 adsgrayFont\" style=\"display:none;width:450px;\">\n");
      out.write("\t<div id=\"DRAG\" class=\"adspopUpTopBand adspadding5\">\n\t\t<b><span id=\"POPUP_HEAD\"></span></b>\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeConfirm\" onclick=\"DialogBox.close('POPUP_BOX');\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adspadding10\" style=\"font-weight:100px;\" id=\"POPUP_CONTENT\">\n\t\t");
      out.write("\n\t</div>\n</div>\n");
      out.write("\n\n\n  \n<div class=\"fwIAMParentHolder\" id=\"IAMContent\">\n<!-- Status Message Starts -->\n\n\n\n    ");

    // The banner appears when either attribute is set, and sSTATUS wins when both are. statusMsg
    // is joined with the suffixes Msg and Icon to form CSS class names, for example sucessMsg and
    // sucessIcon.
    if (request.getAttribute("sSTATUS") != null || request.getAttribute("eSTATUS") != null)
    {
      String statusMsg="sucess"; // No I18N
      String keyName = "sSTATUS";  // No I18N
      if (request.getAttribute("sSTATUS") == null)
      {
        statusMsg="Failure"; // No I18N
        keyName = "eSTATUS"; // No I18N
      }
      
      out.write("\n    <center>\n      <table width=\"80%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" id=\"statusTable\" style=\"border-collapse:separate;\" class=\"");
      out.print(statusMsg);
      out.write("Msg fntSize fntFamily\">\n        <tbody><tr>\n          <td width=\"20\"><div class=\"");
      out.print(statusMsg);
      out.write("Icon\"></div></td>\n          <td align=\"center\">&nbsp;&nbsp;");
      // The status attribute holds a bundle key, which is turned into localized text here.
      out.print(rB.getString((String)request.getAttribute(keyName)));
      out.write("</td>\n          <td align=\"right\"><div onclick=\"hideStatus()\" class=\"divCloseBtn\"></div></td>\n        </tr></tbody>\n      </table>\n    </center>\n    ");
 // Clearing the attribute after it is shown means nothing later in the same request sees the
 // status again.
 request.setAttribute(keyName,null);
    }
    
      out.write("\n\n  <!-- Status Message Ends -->\n  <div class=\"fwIAMHeader clearfix\">\n    <div class=\"fwIAMHeader-logo fl\"> </div>\n    <div class=\"fwIAMHeader-title fl\">\n      <h1>");
      out.print(rB.getString(APP_TITLE));
      out.write("<span class=\"adscommon-textcolor\">&nbsp;");
      out.print(rB.getString("ads.iamapps.title.configuration"));
      out.write("</span></h1>\n      <p>");
      out.print(rB.getString("ads.iamapps.title.integrate_components"));
      out.write("</p>\n    </div>\n    <div class=\"fwIAMHeader-btn fr\" ");
// With a single app, Back calls goBack. With ADDITIONAL_SYSTEM set, it calls loadConfig with
// APP_ID and APP_NAME, escaped for a script string inside a double-quoted onclick attribute.
if(!isSAMLMultipleApps){ out.write("onclick=\"goBack()\""); } else{ out.write("onclick=\"loadConfig('");
      out.print(escapeJsAttr(request.getParameter("APP_ID")));
      // In Java, "\',\'" is the same string as "','". It closes the first script argument and
      // opens the second.
      out.write("\',\'");
      out.print(escapeJsAttr(request.getParameter("APP_NAME")));
      out.write("\')\"");
 } 
      out.write(">\n      <button class=\"adsfntFamily adsfntSize fwIAMBackButton\" type=\"button\" ><span class=\"fwIAMLeftArrow fl\"></span>");
      out.print(rB.getString("ads.iamapps.title.back_to_list"));
      out.write("</button>\n    </div>\n  </div>\n\n     <div class=\"smPopupOverlay\" style=\"display:none;\"></div>\n<div class=\"smPopup\" style=\"display:none;width:662px;left:50%; margin-left:-331px\" id=\"unlinker\">\n  <div class=\"smPopupTitle\">");
      out.print(rB.getString("ads.admin.pwd_sync.sso.saml_details"));
      out.write("\n  <span id=\"popLogin\" class=\"fwpopuptext\" style=\"display:none;\" >");
      out.print(rB.getString("ads.iamapps.saml.url_copied"));
      out.write("</span>\n  <span id=\"popAlert\" class=\"fwpopuptext\" style=\"display:none;\" >");
      out.print(rB.getString("ads.iamapps.saml.request_url_copy"));
      out.write("</span>\n  <a title=\"Close\"><span class=\"handCursor report-ico-delete fr\" onclick=\"hideLink()\"></span></a>\n  </div>\n  <div class=\"smPopupBody\">\n    <div class=\"UserEndFrmRow\">\n      <div class=\"UserEndFrmLable\">\n        <div>");
      out.print(rB.getString("ads.iamapps.saml.login_url"));
      out.write("</div>\n      </div>\n      <div class=\"UserEndFrmLabelClip\">\n        <input type=\"text\"  class=\"userEndInput fl\" style=\"width:420px;font-size:12px; display:inline-block; background:#EFEFEF; border:none; \" name=\"loginURLHolder\" id=\"loginURLHolder\" value=\"");
      // The login, logout and error URLs come from request attributes. A missing attribute is
      // printed as the text null.
      out.print((String)request.getAttribute("LOGIN_URL"));
      out.write("\" readonly=\"\" />\n\t\t<div  class=\"fwlinkCopyIconImg fr\" title=\"");
      out.print(rB.getString("ads.iamapps.saml.url_copy"));
      out.write("\"  onclick=\"copyToClipboard('#loginURLHolder');\" style=\"cursor:pointer;\" > </div>\n\t </div>  \n    </div>\n\n    <div class=\"UserEndFrmRow\">\n      <div class=\"UserEndFrmLable\">\n        <div>");
      out.print(rB.getString("ads.iamapps.saml.logout_url"));
      out.write("</div>\n      </div>\n      <div class=\"UserEndFrmLabelClip\">\n        <input type=\"text\"  class=\"userEndInput fl\" style=\"width:420px;font-size:12px; display:inline-block; background:#EFEFEF; border:none; \" name=\"logoutURLHolder\" id=\"logoutURLHolder\" value=\"");
      out.print((String)request.getAttribute("LOGOUT_URL"));
      out.write("\" readonly=\"\" />\n\t\t<div  class=\"fwlinkCopyIconImg fr\"  title=\"");
      out.print(rB.getString("ads.iamapps.saml.url_copy"));
      out.write("\" onclick=\"copyToClipboard('#logoutURLHolder');\" style=\"cursor:pointer;\" >\t</div>\n      </div>\n    </div>\n\n    <div class=\"UserEndFrmRow\">\n      <div class=\"UserEndFrmLable\">\n        <div>");
      out.print(rB.getString("ads.iamapps.saml.error_url"));
      out.write("</div>\n      </div>\n      <div class=\"UserEndFrmLabelClip\">\n        <input type=\"text\"  class=\"userEndInput fl\" style=\"width:420px;font-size:12px; display:inline-block; background:#EFEFEF; border:none; \" name=\"cpURLHolder\" id=\"cpURLHolder\" value=\"");
      out.print((String)request.getAttribute("ERROR_URL"));
      out.write("\" readonly=\"\"/>\n\t\t<div class=\"fwlinkCopyIconImg fr\" title=\"");
      out.print(rB.getString("ads.iamapps.saml.url_copy"));
      out.write("\"  onclick=\"copyToClipboard('#cpURLHolder'); \" style=\"cursor:pointer;\" > </div>\n      </div>\n    </div>\n\t\n\t");

	// SHA_METHOD selects which fingerprint row is shown. Only the exact, case-sensitive values
	// SHA1 and SHA256 match, and any other or missing value shows neither row. The value is also
	// written to the hidden SHAMETHOD field.
	String shamethod= (props != null) ? props.optString("SHA_METHOD","") : "";
	if(shamethod.equals("SHA1"))
        {
	
      out.write("\n    <div class=\"UserEndFrmRow\" id=\"sha1\">\n      <div class=\"UserEndFrmLable\">\n        <div>");
      out.print(rB.getString("ads.admin.pwd_sync.sso.saml_details.fingerprint"));
      out.write("</div>\n      </div>\n      <div class=\"UserEndFrmLabelClip\">\n        <input type=\"text\"  class=\"userEndInput fl\" style=\"width:420px;font-size:12px; display:inline-block; background:#EFEFEF; border:none; \" name=\"fingerPrintHolder\" id=\"fingerPrintHolder\" value=\"");
      // This is the fingerprint after the colon stripping applied for APP_ID 50.
      out.print(samlFingerprint);
      out.write("\" readonly=\"\"/>\n\t\t<div  class=\"fwlinkCopyIconImg fr\" title=\"");
      out.print(rB.getString("ads.iamapps.saml.url_copy"));
      out.write("\" onclick=\"copyToClipboard('#fingerPrintHolder'); \" style=\"cursor:pointer;\" >\t</div>\n      </div>\n    </div>\n\t");

	}

      out.write("\n\t");

	if(shamethod.equals("SHA256"))
        {

      out.write("\n\t <div class=\"UserEndFrmRow\" id=\"sha256\">\n      <div class=\"UserEndFrmLable\">\n        <div>");
      out.print(rB.getString("ads.admin.pwd_sync.sso.saml_details.fingerprint256"));
      out.write("</div>\n      </div>\n      <div class=\"UserEndFrmLabelClip\" style=\"height:16px;\" >\n        <input type=\"text\"  class=\"userEndInput fl\" style=\"width:420px;font-size:12px; display:inline-block; background:#EFEFEF; border:none; \" name=\"fingerPrintHolder256\" id=\"fingerPrintHolder256\" value=\"");
      // The SHA-256 fingerprint is read directly from its own attribute, with no colon stripping.
      out.print((String)request.getAttribute("SAML_FINGERPRINT256"));
      out.write("\"  readonly=\"\"/>\n\t\t<div  class=\"fwlinkCopyIconImg fr\" title=\"");
      out.print(rB.getString("ads.iamapps.saml.url_copy"));
      out.write("\" onclick=\"copyToClipboard('#fingerPrintHolder256'); \" style=\"cursor:pointer;\" >\t</div>\n      </div>\n    </div>\n    ");

	}

      out.write("\n      <input type=\"hidden\" name=\"SHAMETHOD\" id=\"shaMethod\" value=\'");
      out.print(shamethod);
      out.write("\'/>\n      <div class=\"UserEndFrmRow UserEndFrmRowEnd\">\n      <div class=\"UserEndFrmInput\" style=\"\">\n        <table width=\"500\">\n\t\t<tr>\t  \n\t\t<td><input value=\"");
      out.print(rB.getString("ads.iamapps.get_saml.certificates"));
      out.write("\" class=\"adsFlatButton adscommon-bgcolor UserEndBtn \" style=\" margin-left:40%; cursor:pointer;\" onclick=\"getCertificate()\" type=\"button\" ></td>\n\t\t<td><input value=\"");
      out.print(rB.getString("ads.iamapps.get_saml.metadata"));
      out.write("\" class=\"adsFlatButton adscommon-bgcolor UserEndBtn \" style=\"margin-left:25%; cursor:pointer;\" onclick=\"getMetadata()\" type=\"button\" ></td>\n\t\t</tr>\n\t</table>\n     </div>\n    </div>\n  </div>\n</div>\n\n\n\n  <div class=\"content\" style=\"display:block;position:relative;\">\n      <div class=\"samlCert\" onclick=\"showPop()\">\n        <div class=\"samlIcon\"></div>\n        <div class=\"samlTxt\">\n          ");
      out.print(rB.getString("ads.iamapps.get_saml.certificates"));
      out.write("\n          <span class=\"sha1Txt\">");
      out.print(rB.getString("ads.iamapps.title.saml_sha1"));
      // APP_ID, APP_NAME and CONFIG_PARAM are HTML-escaped because they sit in a single-quoted
      // attribute. For example, "&APP_CONFIG_ID=7" is written as "&amp;APP_CONFIG_ID=7", and the
      // browser decodes it back to "&APP_CONFIG_ID=7" when submitting.
      out.write("</span>\n        </div>\n      </div>\n\n  \n\n    <div class=\"fwIAMField-form\" style=\"width:600px;\">\n    <form name=\"CONFIG_FORM\" action='IAMAction.do?methodToCall=update&selectedTab=configuration&selectedTile=IAMApps&APP_ID=");
      out.print(escapeHtml(request.getParameter("APP_ID")));
      out.write("&APP_NAME=");
      out.print(escapeHtml(request.getParameter("APP_NAME")));
      out.print(escapeHtml(CONFIG_PARAM));
      // The onsubmit handler passes the localized DOMAIN_LABEL to samlAppValidate. A false return
      // stops the submission.
      out.write("' enctype=\"multipart/form-data\" method=\"POST\" onsubmit=\"return samlAppValidate('");
      out.print(DOMAIN_LABEL);
      out.write("')\">\n      <table width=\"auto\" align=\"center\" >\n\t\t<tr >\n          <td class=\"ar\"><span class=\"fwIAMDropDown-td-align\"><span class=\"must-color\">*</span> ");
      out.print(rB.getString("ads.iamapps.title.modules"));
      out.write(" :</span></td>\n          <td class=\"fwIAMDropDown-td\">\n          <!-- Modules Starting -->\n            <div id=\"modulelist\" class=\"fwIAMField clearfix\" name=\"gapp\" onclick=\"showModuleDDSAML()\">\n                <label class=\"fwIAMDropDown\"> ");
      out.print(rB.getString("ads.iamapps.title.all"));
      // The SSO box is checked and disabled. Browsers do not submit disabled inputs, so the module
      // choice reaches the server only through the hidden MODULES field, whose initial value is
      // ALL.
      out.write("</label>\n                <span class=\"drop-icon fr\"></span>\n            </div>\n            <div class=\"fwIAMModuleDDSAML\" name=\"gapp\">\n              </br>\n              <ul class=\"fwDDOverflow\">\n\t\t\t\t<li>\n                  <label>\n                    <input type=\"checkbox\" id=\"SSO\" name=\"selectedModules\" checked=\"true\" onclick=\"getReqFields(this);enableSAMLURL()\" value='");
      out.print(rB.getString("ads.iamapps.modules.sso"));
      out.write("' disabled=\"true\"/><span class=\"adsfntSize\">");
      out.print(rB.getString("ads.iamapps.modules.sso"));
      out.write("</span>\n                  </label>\n                </li>\n\t\t\t\t<li>\n                  <label style=\"display:none\">\n                    <input  type=\"checkbox\" id=\"PASSWORD_SYNC\" name=\"selectedModules\"  onclick=\"getReqFields(this);\" value='");
      out.print(rB.getString("ads.iamapps.modules.password_sync"));
      out.write("' disabled=\"true\"/><span class=\"adsfntSize\">");
      out.print(rB.getString("ads.iamapps.modules.password_sync"));
      out.write("</span>\n                  </label>\n                </li>\n              </ul>\n            </div>\n            <input type=\"hidden\" id=\"MODULES\" name=\"MODULES\" value=\"ALL\"/>\n          <!-- Modules Ending -->  \n          </td>\n        </tr>\n\t\t<tr id=\"HOST_NAME_ROW\">\n\t\t\t  <td class=\"ar\"><span class=\"must-color\">*</span>");
      out.print(rB.getString("ads.iamapps.config.fields.domain_name"));
      out.write(" :</td>\n\t\t\t  <td><input type=\"text\" id=\"HOST_NAME\" name=\"HOST_NAME\" ");
// Prefilled values pass through StrUtil.encodeURIComponent before they go into a single-quoted
// value attribute. A null HOST leaves the attribute out entirely, so the field starts empty for a
// new configuration.
if(HOST != null){ 
      out.write("value=\'");
      out.print(StrUtil.encodeURIComponent(HOST));
      out.write('\'');
} 
      out.write(" class=\"fwIAMField-txtbox\"/></td>\n\t\t</tr>\n\t\t");
// Bit 0 is tested by comparing with 1, and bit 1 below by comparing with 2. Tracing: configBit 3
// gives 3&1=1 and 3&2=2, so both rows show; configBit 1 gives 1&2=0, so only the SAML URL row
// shows.
if((configBit & (1 << 0)) == 1) {
      out.write("\n\t\t\t<tr id=\"SAML_URL_ROW\">\n\t\t\t\t");
                                    // The {0} placeholder takes the localized app title and {1}
                                    // the HTML-escaped APP_NAME. MessageFormat treats single
                                    // quotes in the pattern as quoting, so a literal apostrophe in
                                    // the bundle text must be doubled.
                                    String SAML_URL_TOOLTIP = MessageFormat.format(rB.getString("ads.iamapps.config.fields.saml_url_desc"),rB.getString(APP_TITLE),escapeHtml(request.getParameter("APP_NAME")));
      out.write("\n\t\t\t  <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(rB.getString("ads.iamapps.config.fields.saml_url"));
      out.write(" :</td>\n\t\t\t  <td><input type=\"text\" id=\"SAML_URL\" name=\"SAML_URL\" ");
if(SAML_URL != null){ 
      out.write("value=\'");
      out.print(StrUtil.encodeURIComponent(SAML_URL));
      out.write('\'');
} 
      out.write(" class=\"fwIAMField-txtbox\" ></td>\n\t\t\t  <td align=\"left\"><div class=\"showSAMLURL\" style=\"position:relative; width:200px\"><img height=\"13px\" style=\"border:0;cursor:pointer;margin-left:12px; \" src=\"images/help_icon.gif\" class=\"fl\" /><div id=\"displaySAMLToolTip\" style=\"display:none; position:absolute;\" class=\"fwIAMSSOTooltip\">");
      out.print(SAML_URL_TOOLTIP);
      out.write("</div></div></td>\n\t\t\t</tr>\n\t\t");
} else if( SSO_TEMPLATE_URL != null){ 
      out.write("\n\t\t\t<tr>\n\t\t\t\t<td></td>\n\t\t\t\t<td><input type=\"hidden\" id=\"SAML_URL\" name=\"SAML_URL\" value=\"");
      out.print(SSO_TEMPLATE_URL);
      out.write("\"></td>\n\t\t\t\t<td></td>\n\t\t\t</tr>\n\t\t");
} 
      out.write("\n\n\t\t");
if((configBit & (1 << 1)) == (1 << 1)) {
      out.write("\n\t\t\t<tr id=\"APP_IDENTIFIER_ROW\">\n\t\t\t\t");
                                    // The identifier tooltip fills {0} with the HTML-escaped
                                    // APP_NAME.
                                    String SP_ISSUER_TOOLTIP = MessageFormat.format(rB.getString("ads.iamapps.config.fields.sp_identifier"),escapeHtml(request.getParameter("APP_NAME")));
      out.write("\n\t\t\t  <td class=\"ar\" width=\"40%\"><span class=\"must-color\">*</span>");
      // This label is the same localized text passed to samlAppValidate. The HOST_NAME row above
      // always uses the fixed domain_name key instead.
      out.print(DOMAIN_LABEL);
      out.write(" :</td>\n\t\t\t  <td width=\"40%\"><input type=\"text\" id=\"APP_IDENTIFIER\" name=\"APP_IDENTIFIER\"  ");
if(APP_IDENTIFIER != null){ 
      out.write("value=\'");
      out.print(StrUtil.encodeURIComponent(APP_IDENTIFIER));
      out.write('\'');
} 
      out.write(" class=\"fwIAMField-txtbox\" ></td>\n\t\t\t  <td align=\"left\" width=\"10%\"><div class=\"showSPIdentifier\" style=\"position:relative; width:200px\"><img height=\"13px\" style=\"border:0;cursor:pointer;margin-left:12px;\" src=\"images/help_icon.gif\" class=\"fl\" /><div id=\"displaySPIdentifierToolTip\" style=\"display:none; position:absolute;\" class=\"fwIAMSSOTooltip\">");
      out.print(SP_ISSUER_TOOLTIP);
      out.write("</div></div></td>\n\t\t\t</tr>\n\t\t");
} 
      // The display name row is written inside an HTML comment, so the browser never shows it,
      // even when a value is prefilled.
      out.write("\n       <!-- <tr id=\"HOST_DISPLAY_NAME_ROW\">\n          <td class=\"ar\">");
      out.print(rB.getString("ads.iamapps.config.fields.domain_display_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"HOST_DISPLAY_NAME\" name=\"HOST_DISPLAY_NAME\" ");
if(HOST_DISPLAY_NAME != null){ 
      out.write("value=\'");
      out.print(StrUtil.encodeURIComponent(HOST_DISPLAY_NAME));
      out.write('\'');
} 
      out.write(" class=\"fwIAMField-txtbox\"></td>\n        </tr>-->\t\t\t\t\n        <tr id=\"DESCRIPTION_ROW\">\n          <td class=\"ar\">");
      out.print(rB.getString("ads.iamapps.config.fields.desc"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"DESCRIPTION\" ");
if(DESCRIPTION != null){  
      out.write("value=\'");
      out.print(StrUtil.encodeURIComponent(DESCRIPTION));
      out.write('\'');
} 
      out.write(" name=\"DESCRIPTION\" class=\"fwIAMField-txtbox\"></td>\n        </tr> \n\t\t   \t\t\n         <tr style=\"");
 // When custom options are off, the row is hidden with inline style and nothing is included in it.
 if(!customOptioneEnabled ) { 
      out.write("display:none;");
 } 
      out.write("\">\n            ");
if(customOptioneEnabled ){ 
      out.write("\n              ");
      // The custom options page writes its output into the same JspWriter at this point. The false
      // argument means the buffer is not flushed before the include.
      JspRuntimeLibrary.include(request, response, CUSTOM_OPTIONS_URL, out, false);
      out.write("\n            ");
}
      out.write("\n        </tr>\n        <tr>\n          <td></td>\n          <td><table>\n              <tr>\n                <input type=\"hidden\" name=\"PARAMS\" id=\"PARAMS\"/>\n                <input type=\"hidden\" name=\"USER_NAME\" id=\"USER_NAME\" value=\"\"/>\n                <input type=\"hidden\" name=\"PASSWORD\" id=\"PASSWORD\" value=\"\" autocomplete=\"off\"/>\n                <td><input type=\"submit\" value=\"");
      // The submit label is either Save or Update, depending on whether an APP_CONFIG_ID update
      // was detected above.
      out.print(rB.getString(creden));
      out.write("\" class=\"fwIAMField-btn adsFlatButton adscommon-bgcolor\"></td>\n                <td><input type=\"button\" value=\"");
      out.print(rB.getString("ads.iamapps.title.cancel"));
      out.write("\" ");
// Unlike Back, Cancel also returns to loadConfig whenever a HOST record exists. goBack is used
// only for a new configuration of a single app.
if (config_props==null && !isSAMLMultipleApps){ 
      out.write("onclick=\"goBack()\"");
} else { 
      out.write("onclick=\"loadConfig('");
      out.print(escapeJsAttr(request.getParameter("APP_ID")));
      out.write("\',\'");
      out.print(escapeJsAttr(request.getParameter("APP_NAME")));
      out.write("\')\"");
 }
      out.write(" class=\"fwIAMField-btn wht-btn\"></td>\n              </tr>\n            </table></td>\n        </tr>\n      </table>\n      </form>\n\t\n    </div>\n\t");
 // The note fills {0} with the localized app title and {1} with the HTML-escaped APP_NAME,
 // following the same MessageFormat rules as the tooltips.
 String samlNote =  MessageFormat.format(rB.getString("ads.iamapps.alert.sso_note"),rB.getString(APP_TITLE),escapeHtml(request.getParameter("APP_NAME")));  
      out.write("\n\t<div id=\"note\" class=\"fwIAMImpMsg\"> \n\t\t<p><span class=\"fl\" style=\"padding-bottom:5px;\"><b class=\"redFont\">");
      out.print(rB.getString("ads.iamapps.config.note"));
      out.write("</b></br></span>\n\t\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"5\" class=\"fntFamily fntSize\" style=\"margin-left:30px;\">\n\t\t\t<tbody>\n\t\t\t\t<tr id=\"messageSizeWarning\">\n\t\t\t\t\t\t<td align=\"right\"><div class=\"common-bgcolor dotBg\"><span class=\"dot blockElement\"></span></div></td>\n\t\t\t\t\t\t<td>&nbsp;&nbsp;&nbsp;");
      out.print(samlNote);
      // The page script calls setModules on load and then getReqFields with no argument, so its
      // alert branch leaves every checkbox as it was. If document.execCommand("Copy") throws, all
      // copy icons are hidden. The tooltips show and hide on mouse hover.
      out.write(" </td>\n\t\t\t\t</tr>\n\t\t\t</tbody>\n\t\t</table>\n\t\t</p>\n\t</div>\n  </div> \n  \n  \n<script>\n  setModules();\n\t/*var category = null;\n\t$(\"input[name='fingerprintMethod']\").click(function() {\n\t\tcategory = this.value;\n\t\tif(category=='SHA-256')\n\t\t{\n\t\t\t$('#sha1').hide();//NO I18N\n\t\t\t$('#sha256').show();//NO I18N\n\t\t}\n\t\tif(category=='SHA-1')\n\t\t{\n\t\t\t$('#sha1').show();//NO I18N\n\t\t\t$('#sha256').hide();//NO I18N\n\t\t}\n\t});*/\n\n  \n  function getReqFields(el)\n  {\n\t\n\tif(!docid(\"SSO\").checked)\n\t{\n\t  showADSAlert(\'");
      out.print(rB.getString("ads.iamapps.config.fields.modules_error"));
      out.write("\'); //No I18N\n\t  if(el!= undefined)el.checked= true;\n\t  return;\n\t}\n\t$('#HOST_NAME_ROW').show();//NO I18N\n\n\tif(docid(\"SSO\").checked)\n\t$('#SAML_URL_ROW').show();//NO I18N\n\n\tsetModules();\n\ttry\n\t{\n\t\tdocument.execCommand(\"Copy\");//NO I18N\n\t}\n\tcatch(err)\n\t{\n\t\t$('.fwlinkCopyIconImg').hide();//NO I18N\n\t}\n  }\n  getReqFields();\n$('.showSAMLURL').mouseover(function(){//No I18N\n\t$('#displaySAMLToolTip').show();//No I18N\n});\n$('.showSAMLURL').mouseout(function(){//No I18N\n\t$('#displaySAMLToolTip').hide();//No I18N\n});\n$('.showSPIdentifier').mouseover(function(){//No I18N\n\t$('#displaySPIdentifierToolTip').show();//No I18N\n});\n$('.showSPIdentifier').mouseout(function(){//No I18N\n\t$('#displaySPIdentifierToolTip').hide();//No I18N\n});\n  \n</script>\n</div>\n");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page silently. For any other Throwable, output already sent
      // is flushed if the response is committed; otherwise the buffered partial page is discarded
      // so error handling starts clean. An IOException during this step is ignored so the original
      // Throwable is still reported.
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
        // handlePageException forwards to the configured error page or rethrows. When no page
        // context was ever obtained, the Throwable is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // This runs on every path, including the error paths above, so the page context is always
      // handed back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
