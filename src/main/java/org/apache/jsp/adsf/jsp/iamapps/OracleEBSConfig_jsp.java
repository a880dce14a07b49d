/*
 * Renders an HTML configuration page for one external host connection. The container calls
 * `_jspInit` once, then `_jspService` for each request. `_jspService` rejects methods other than
 * GET, POST and HEAD, except on error dispatch. It then reads optional host details and flags from
 * request attributes, fills the form fields when host details exist, and writes a status banner, a
 * header, dialog containers and a multipart form that posts to `IAMAction.do`. The helpers
 * `urlParam` and `jsAttr` encode request parameters before they are placed in a URL query or
 * inside an inline `onclick` JavaScript string. The page context is always released in `finally`.
 */
package org.apache.jsp.adsf.jsp.iamapps;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.el.ExpressionFactory;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.InstanceManagerFactory;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.JspSourceImports;
import org.apache.tomcat.InstanceManager;
import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes" })
public final class OracleEBSConfig_jsp extends HttpJspBase
		implements JspSourceDependent, JspSourceImports {

	private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

	// Maps each statically included fragment path to a last-modified time in milliseconds. It has
	// one entry: the dialog box fragment whose markup is written near the top of the page.
	// `getDependants` hands this shared static map to the container.
	private static Map<String, Long> _jspx_dependants;
	static {
		_jspx_dependants = new HashMap<>(1);
		_jspx_dependants.put("/adsf/jsp/common/components/DialogBox.jspf",
				Long.valueOf(1507644414000L));
	}

	// Package and class names the page declares as imports, exposed through `getPackageImports`
	// and `getClassImports` for the container's name resolution. Both sets are static and shared
	// by every instance.
	private static final Set<String> _jspx_imports_packages;

	private static final Set<String> _jspx_imports_classes;

	static {
		_jspx_imports_packages = new HashSet<>();
		_jspx_imports_packages.add("javax.servlet");
		_jspx_imports_packages.add("com.calvodex.ads.fw.i18n");
		_jspx_imports_packages.add("org.json");
		_jspx_imports_packages.add("javax.servlet.jsp");
		_jspx_imports_packages.add("javax.servlet.http");
		_jspx_imports_classes = new HashSet<>();
		_jspx_imports_classes.add("java.util.Iterator");
		_jspx_imports_classes.add("java.util.Locale");
		_jspx_imports_classes.add("com.calvodex.ads.fw.util.StrUtil");
	}

	// Both fields are set in `_jspInit` from the servlet config, so they stay null until the
	// container has initialized this servlet.
	private ExpressionFactory _el_expressionfactory;
	private InstanceManager _jsp_instancemanager;

	public Map<String, Long> getDependants() {
		return _jspx_dependants;
	}

	public Set<String> getPackageImports() {
		return _jspx_imports_packages;
	}

	public Set<String> getClassImports() {
		return _jspx_imports_classes;
	}

	public void _jspInit() {
		_el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext())
				.getExpressionFactory();
		_jsp_instancemanager = InstanceManagerFactory.getInstanceManager(getServletConfig());
	}

	public void _jspDestroy() {
	}

	// `String.valueOf` turns a null parameter into the text "null" instead of throwing, so a
	// missing `APP_ID` still yields a usable URL. For example, "a b&c" becomes "a+b%26c". The
	// UTF-8 charset name is always supported, so the declared `IOException` does not arise from
	// the charset lookup.
	private static String urlParam(String value) throws IOException {
		return java.net.URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	private static String jsAttr(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '_' || c == '-') {
				sb.append(c);
			} else {
				// Four lowercase hex digits cover the whole char range 0 to 0xFFFF, so each escape
				// is exactly six characters. A surrogate pair is escaped as two separate escapes,
				// which JavaScript rejoins.
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {

		// Error dispatches skip the method check so that an error can still render here whatever
		// method caused it.
		if (!DispatcherType.ERROR.equals(request.getDispatcherType())) {
			final java.lang.String _jspx_method = request.getMethod();
			if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)) {
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
						"JSPs only permit GET POST or HEAD");
				return;
			}
		}

		final PageContext pageContext;
		HttpSession session = null;
		final javax.servlet.ServletContext application;
		final javax.servlet.ServletConfig config;
		JspWriter out = null;
		final java.lang.Object page = this;
		JspWriter _jspx_out = null;
		PageContext _jspx_page_context = null;

		try {
			response.setContentType("text/html");
			// The arguments mean no error page URL, a session required, an 8192-byte buffer and
			// autoflush on. With autoflush, a full buffer is flushed and commits the response,
			// which the catch block below must allow for.
			pageContext = _jspxFactory.getPageContext(this, request, response,
					null, true, 8192, true);
			_jspx_page_context = pageContext;
			application = pageContext.getServletContext();
			config = pageContext.getServletConfig();
			session = pageContext.getSession();
			out = pageContext.getOut();
			_jspx_out = out;

      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("  \n\n\n\n\n\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"styles/adsf/flat/Style.css\">\n\n");
      out.write("  \n<script type=\"text/javascript\" src=\"/adsf/js/common/AjaxAPI.js\"></script>\n<script type=\"text/javascript\" src=\"/adsf/js/iamapps/AppsHandler.js\"></script>\n<script type=\"text/javascript\" src=\"/adsf/js/iamapps/IAMApps.js\"></script>\n<script type=\"text/javascript\" src=\"/adsf/js/common/components/DialogBox.js\"></script>\n\n");

	// The resource bundle is chosen per request, and every label, button text and status message
	// below is looked up in it.
	ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
	
	// A HOST attribute means an existing host is being edited. Without it, every field value stays
	// null and the inputs render empty.
	JSONObject hostDetails = (JSONObject)request.getAttribute("HOST");
	boolean			editMode = (hostDetails != null);
	
	// `parseBoolean` returns false for null or for anything other than "true" ignoring case, so a
	// missing attribute hides the custom options row.
	boolean isCustomOptionsAvailable = Boolean.parseBoolean((String)request.getAttribute("ENABLE_CUSTOM_OPTIONS"));
	// When present, `ADDITIONAL_SYSTEM` must be a Boolean for this cast to unbox it. When absent,
	// it counts as false.
	boolean isAdditionalSystem = (request.getAttribute("ADDITIONAL_SYSTEM") != null ) ? (boolean)request.getAttribute("ADDITIONAL_SYSTEM") : false;
	String customOptionsURL = null;
	if(isCustomOptionsAvailable)
	{
		customOptionsURL = (String)request.getAttribute("CUSTOM_OPTIONS_URL");
	}
	String	HOST_NAME = 		null;
	String	HOST_DISPLAY_NAME = null;
	String SCHEMA_NAME = null;
	String APP_CONFIG_ID = null;
	String DESCRIPTION =		null;
	String PORT_NO = 			null;
	String AUTH_TOKEN =			null;
	String USER_NAME = 			null;
	String POLICY = 			"[]";
	String cId = "";
	// Holds a resource key, not text. The submit button reads "save" unless an `APP_CONFIG_ID`
	// parameter arrives together with host details, which switches it to "update".
	String operation = "ads.common.button.save";
	boolean ASSIGN_ALL_POLICIES = true;
	boolean AUTO_LINK_USER = false;
	if (hostDetails != null)
	{
		// `JSONObject.get` throws when a key is missing, so `HOST_NAME`, `USER_NAME` and
		// `DESCRIPTION` must be present in HOST. `HOST_DISPLAY_NAME` uses `optString` and may be
		// absent. `PORT_NO` and `SCHEMA_NAME` are read only when PARAMS exists, and both are then
		// required.
		HOST_NAME = 		(String) hostDetails.get("HOST_NAME");
		HOST_DISPLAY_NAME = hostDetails.optString("HOST_DISPLAY_NAME",null);
		USER_NAME = 		(String) hostDetails.get("USER_NAME");
		DESCRIPTION = 		(String) hostDetails.get("DESCRIPTION");
		if (hostDetails.has("PARAMS")) {
			JSONObject params = (JSONObject) hostDetails.get("PARAMS");
			PORT_NO = 			(String) params.get("PORT_NO");
			SCHEMA_NAME = 	(String) params.get("SCHEMA_NAME");
		}
		// The configuration id comes from the request parameter, not from HOST. For example,
		// `APP_CONFIG_ID`=12 gives `cId` "&APP_CONFIG_ID=12", which is appended to the form action
		// so the post targets that configuration.
		if(request.getParameter("APP_CONFIG_ID")!=null)
		{
			APP_CONFIG_ID = request.getParameter("APP_CONFIG_ID");
			cId =	"&APP_CONFIG_ID="+urlParam(request.getParameter("APP_CONFIG_ID"));
			operation = "ads.common.button.update";
		}
	}
		
      out.write("\n\n");
      // The message box and POPUP_BOX start with `display:none` and empty slots. Their ids are
      // what the DialogBox handlers in this markup, such as `DialogBox.close('MsgBox')`, refer to.
      out.write("\n<div class=\"adsfntFamily adsfntSize adsgrayfont\" id=\"MsgBox\" style=\"display:none\">\n\t<div class=\"adspopUpTopBand adspadding5\" onmousedown=\"DialogBox.captureDialog();\" onmouseup=\"DialogBox.releaseDialog();\">\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeDiv\" onclick=\"DialogBox.close('MsgBox')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adsmargin10\">\n\t\t<div class=\"adsinlineAndBlock adsflLeft adspadding5\">\n\t\t\t<div id=\"MsgIcon\"></div>\n\t\t</div>\n\t\t<div class=\"adsinlineAndBlock adsflLeft adsValignTop\"  style=\"width:275px;\">\n\t\t\t<span class=\"adsfontSize12 adsblackFnt adsblockElement\">\n\t\t\t\t<strong id=\"MsgHead\"></strong>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement adsfontSize11\" style=\"padding:10px 0\">\n\t\t\t\t<p id=\"MsgContent\"></p>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement\">\n\t\t\t\t<span id=\"MsgButtons\" class=\"adsflLeft adsblockElement\"></span>\n\t\t\t</span>\n\t\t</div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n</div>\n<div id=\"POPUP_BOX\" class=\"adsSmallPopupDivWithoutWidth adsfntFamily adsfontSize11 adsgrayFont\" style=\"display:none;width:450px;\">\n");
      out.write("\t<div id=\"DRAG\" class=\"adspopUpTopBand adspadding5\">\n\t\t<b><span id=\"POPUP_HEAD\"></span></b>\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeConfirm\" onclick=\"DialogBox.close('POPUP_BOX');\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adspadding10\" style=\"font-weight:100px;\" id=\"POPUP_CONTENT\">\n\t\t");
      out.write("\n\t</div>\n</div>\n");
      out.write("\n");
      out.write("<!-- Status Message Starts -->\n\n    ");
 // If both attributes are set, the success one wins. The status word becomes a CSS class prefix,
 // so a failure yields classes "FailureMsg" and "FailureIcon". The attribute's value is a resource
 // key that is looked up for display.
 if(request.getAttribute("sSTATUS") !=null || request.getAttribute("eSTATUS") != null ) {
    	String status = "sucess";
    	String msg = "sSTATUS";
        if(request.getAttribute("sSTATUS") == null)
        {
        	status = "Failure";
        	msg = "eSTATUS";
        }
      
      out.write("\n    <center>\n      <table width=\"80%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" id=\"statusTable\" class=\"");
      out.print(status);
      out.write("Msg fntSize fntFamily\">\n        <tbody><tr>\n          <td width=\"20\"><div class=\"");
      out.print(status);
      out.write("Icon\"></div></td>\n          <td align=\"center\">&nbsp;&nbsp;");
      out.print(i18n.getString((String)request.getAttribute(msg)));
      out.write("</td>\n          <td align=\"right\"><div onclick=\"hideStatus()\" class=\"divCloseBtn\"></div></td>\n        </tr></tbody>\n      </table>\n    </center>\n    ");
 // Clearing the attribute after display stops a later include or forward in the same request from
 // showing the banner again.
 request.setAttribute(msg,null);
          } 
      out.write("\n\n  <!-- Status Message Ends -->\n  \n<div class=\"fwIAMParentHolder\" id=\"IAMContent\">\n\n  <div class=\"fwIAMHeader clearfix\">\n    <div class=\"fwIAMHeader-logo fl\"> </div>\n    <div class=\"fwIAMHeader-title fl\">\n      <h1>");
      out.print(i18n.getString("ads.iamapps.title.oraebs"));
      out.write("<span class=\"adscommon-textcolor\">&nbsp;");
      out.print(i18n.getString("ads.iamapps.title.configuration"));
      out.write("</span></h1>\n      <p>");
      out.print(i18n.getString("ads.iamapps.title.integrate_components"));
      out.write("</p>\n    </div>\n    <div class=\"fwIAMHeader-btn fr\" ");
 // For an additional system, the back control calls `loadConfig` with `APP_ID` and `APP_NAME`
 // escaped by `jsAttr`. Otherwise it calls `goBack()`. The Cancel button repeats the same choice.
 if(isAdditionalSystem){ 
      out.write("onclick=\"loadConfig('");
      out.print(jsAttr(request.getParameter("APP_ID")));
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(jsAttr(request.getParameter("APP_NAME"))); 
      out.write('\'');
      out.write(')');
      out.write('"');
 }else{
       
      out.write("onclick=\"goBack()\"");
       } 
      out.write(">\n      <button class=\"adsfntFamily adsfntSize fwIAMBackButton\" type=\"button\" ><span class=\"fwIAMLeftArrow fl\"></span>");
      out.print(i18n.getString("ads.iamapps.title.back_to_list"));
      out.write("</button>\n    </div>\n  </div>\n\n   \n\n\n  <div class=\"content\" style=\"display:block;\">\n  ");
      // The action carries `APP_ID` and `APP_NAME` URL-encoded, plus `cId` in update mode.
      // Submission is blocked when `oraebsValidate()` returns false.
      out.write("\n\n    <div class=\"fwIAMField-form\">\n    <form name=\"CONFIG_FORM\" action='IAMAction.do?methodToCall=update&selectedTab=configuration&selectedTile=IAMApps&APP_ID=");
      out.print(urlParam(request.getParameter("APP_ID")));
      out.write("&APP_NAME=");
      out.print(urlParam(request.getParameter("APP_NAME")));
      out.print(cId);
      out.write("' enctype=\"multipart/form-data\" method=\"POST\" onsubmit=\"return oraebsValidate()\">\n      <table width=\"450\" align=\"center\">\n        <tr style=\"display:none;\">\n          <td class=\"ar\"><span class=\"fwIAMDropDown-td-align\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.title.modules"));
      out.write(" :</span></td>\n          <td class=\"fwIAMDropDown-td\">\n          <!-- Modules Starting -->\n            <div id=\"modulelist\" class=\"fwIAMField clearfix\" name=\"gapp\">\n                <label class=\"fwIAMDropDown\"> ");
      out.print(i18n.getString("ads.iamapps.title.all"));
      // The modules row is hidden. It still submits one checked "Password Sync" checkbox and the
      // hidden `MODULES` value "ALL".
      out.write("</label>\n                <span class=\"drop-icon fr\"></span>\n            </div>\n            <div class=\"fwIAMModuleDD\" name=\"gapp\">\n              </br>\n              <ul class=\"fwDDOverflow\">\n                <li>\n                  <label>\n                    <input type=\"checkbox\" id=\"PASSWORD_SYNC\" checked=\"true\" name=\"selectedModules\" value=\"Password Sync\">");
      out.print(i18n.getString("ads.iamapps.modules.password_sync"));
      out.write("\n                  </label>\n                </li>\n              </ul>\n            </div>\n            <input type=\"hidden\" id=\"MODULES\" name=\"MODULES\" value=\"ALL\"/>\n          <!-- Modules Ending -->  \n          </td>\n        </tr>\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.system_name_or_ip"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"HOST_NAME\" name=\"HOST_NAME\" ");
 // Each prefilled value is written only when non-null, so in add mode the `value` attribute is
 // left out rather than rendered as the text "null". The same pattern repeats for every text field
 // below.
 if(HOST_NAME!=null) { 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(HOST_NAME));
      out.write('\'');
       } 
      out.write(" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr id=\"HOST_DISPLAY_NAME_ROW\">\n          <td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.domain_display_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"HOST_DISPLAY_NAME\" name=\"HOST_DISPLAY_NAME\" ");
 if(HOST_DISPLAY_NAME!=null) { 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(HOST_DISPLAY_NAME));
      out.write('\'');
       } 
      out.write(" class=\"fwIAMField-txtbox\" maxlength=\"250\"></td>\n        </tr>\t\t\n         <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.oracle_schema_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"SCHEMA_NAME\" name=\"SCHEMA_NAME\" ");
 if(SCHEMA_NAME!=null) { 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(SCHEMA_NAME));
      out.write('\'');
       } 
      out.write(" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.port_no"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"PORT_NO\" ");
 if(PORT_NO!=null) { 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(PORT_NO));
      out.write('\'');
       } 
      out.write(" name=\"PORT_NO\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.user_name"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"USER_NAME\" name=\"USER_NAME\" ");
 if(USER_NAME!=null) { 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(USER_NAME));
      out.write('\'');
       } 
      out.write(" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr>\n          <td class=\"ar\"><span class=\"must-color\">*</span> ");
      out.print(i18n.getString("ads.iamapps.config.fields.password"));
      // The password field is never prefilled and has `autocomplete` off, so it must be typed
      // again when editing an existing host.
      out.write(" :</td>\n           <td><input type=\"password\" id=\"PASSWORD\" name=\"PASSWORD\" class=\"fwIAMField-txtbox\" autocomplete=\"off\"></td>\n        </tr>\n        <tr>\n          <td class=\"ar\">");
      out.print(i18n.getString("ads.iamapps.config.fields.desc"));
      out.write(" :</td>\n          <td><input type=\"text\" id=\"DESCRIPTION\" ");
 if(DESCRIPTION!=null) { 
      out.write("value='");
      out.print(StrUtil.encodeURIComponent(DESCRIPTION));
      out.write('\'');
       } 
      out.write(" name=\"DESCRIPTION\" class=\"fwIAMField-txtbox\"></td>\n        </tr>\n        <tr style=\"");
      // When custom options are off, the row still renders but is hidden. When they are on, the
      // page at `customOptionsURL` is included into the row with flush false, so this page's
      // buffered output is not flushed first.
      if( !isCustomOptionsAvailable){
      out.write("display:none;");
      }
      out.write("\">\n            ");
 if(isCustomOptionsAvailable){
      out.write("\n              ");
      //  jsp:include
      JspRuntimeLibrary.include(request, response, customOptionsURL, out, false);
      out.write("\n            ");
}
      out.write("\n        </tr>\n        <tr>\n          <td></td>\n          <td><table>\n              <tr>\n                <input type=\"hidden\" name=\"PARAMS\" id=\"PARAMS\"/>\n                <td><input type=\"submit\" value=\"");
      // The button label comes from `operation`, so it reads save or update as chosen above.
      out.print(i18n.getString(operation));
      out.write("\" class=\"fwIAMField-btn adsFlatButton adscommon-bgcolor\"></td>\n                <td><input type=\"button\" value=\"");
      out.print(i18n.getString("ads.iamapps.title.cancel"));
      out.write("\" ");
 if(isAdditionalSystem){ 
      out.write("onclick=\"loadConfig('");
      out.print(jsAttr(request.getParameter("APP_ID")));
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(jsAttr(request.getParameter("APP_NAME"))); 
      out.write('\'');
      out.write(')');
      out.write('"');
 }else{ 
      out.write("onclick=\"goBack()\"");
       } 
      // `setModules()` runs after the form markup has been written, so the module elements exist
      // when the script looks for them.
      out.write(" class=\"fwIAMField-btn wht-btn\"></td>\n              </tr>\n            </table></td>\n        </tr>\n      </table>\n      </form>\n    </div>\n  \n  </div> \n<script>\n  setModules();\n</script>\n</div>\n");
		} catch (Throwable t) {
			// A `SkipPageException` ends the page quietly. For other errors, output that is
			// already committed can only be flushed, while uncommitted output is cleared so the
			// error response starts clean. An `IOException` here is swallowed so that the original
			// throwable is still handled.
			if (!(t instanceof SkipPageException)) {
				out = _jspx_out;
				if (out != null && out.getBufferSize() != 0)
					try {
						if (response.isCommitted()) {
							out.flush();
						} else {
							out.clearBuffer();
						}
					} catch (IOException e) {
					}
				// `handlePageException` passes the error to the page context's error handling. If
				// the context was never created, the throwable is wrapped in a `ServletException`
				// instead.
				if (_jspx_page_context != null)
					_jspx_page_context.handlePageException(t);
				else
					throw new ServletException(t);
			}
		} finally {
			// Runs on every path, including after an error, so the page context obtained above is
			// always handed back to the factory.
			_jspxFactory.releasePageContext(_jspx_page_context);
		}
	}
}
