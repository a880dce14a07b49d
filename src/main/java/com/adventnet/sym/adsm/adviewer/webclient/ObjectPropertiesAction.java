/*
 * Serves the directory explorer's object-properties screens. execute forwards to JSP views.
 * getObjectViewTabDetails, getObjectProperties, generateReport and getReportStatus write JSON, and
 * an export request streams a report file instead. Each path reads the object's class, GUID and
 * domain from the request. It then loads attribute values either live from the directory through
 * ADHandler or from the product database through getObjectPropertiesFromDB and getValuesFromTable,
 * and groups them under main and sub headings read from ADMPADExplorerObjectsViewData. Property
 * snapshots, ACL rows and terminal-service properties are stored in DomainInfoCache under the HTTP
 * session ID, so exportADExplorerData can reuse what the view last loaded. Most helpers print and
 * swallow their exceptions, so a failure usually yields an empty or partial result rather than an
 * error response.
 */
package com.adventnet.sym.adsm.adviewer.webclient;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADClientUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.TemplateHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.util.SecurityClientUtil;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADExplorerConstants;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ObjectJRDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.SubReportJRDataSource;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import com.calvodex.ads.fw.util.JSONUtil;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import org.json.JSONArray;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import java.util.Arrays;
import java.util.Enumeration;
import com.adventnet.sym.adsm.common.webclient.reports.ReportESUtil;
import java.text.MessageFormat;
import java.util.List;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import java.util.Iterator;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import java.text.DateFormat;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportController;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportAction;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.calvodex.o365.server.reports.ReportsJob;

/**
 * Extends the Struts DispatchAction but overrides execute with its own fixed flow. The only
 * instance state is sessionID1, which getAcls reads and rewrites, so every request served by the
 * same instance shares that one value.
 */
public class ObjectPropertiesAction extends DispatchAction
{

	/**
	 * Holds the session ID for which getAcls last built ACL rows. getAcls compares the current
	 * session ID against it with == to decide whether stored rows may be reused. The initial "0"
	 * makes the first call take the rebuild branch.
	 */
	protected String sessionID1="0"; // No I18N
	/**
	 * Every log call in this class uses Level.INFO. java.util.logging hands back the same Logger
	 * for the same name, so this shares its handlers with any other code that asks for
	 * "ReportLogger".
	 */
	static Logger reportLogger = Logger.getLogger("ReportLogger");
	/**
	 * Created lazily by getInstance. It is volatile so that the double-checked locking there
	 * publishes a fully constructed object to threads that skip the lock.
	 */
	private static volatile ObjectPropertiesAction	instance	= null;

	/**
	 * Double-checked lazy creation of the shared instance. Callers that reach the second line
	 * after creation pay no locking cost.
	 */
	public static ObjectPropertiesAction getInstance(){
		if(instance == null){
			synchronized(ObjectPropertiesAction.class){
				// Second null check inside the class lock. Without it, two threads that both saw
				// null at the outer check would each construct an instance, and one would be lost.
				if(instance == null){
					instance = new ObjectPropertiesAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Handles the JSP-based object view. It resolves the object and builds request attributes for
	 * the selected tab (properties, ACLs, delegation roles or mailbox rights). It then returns the
	 * forward named by forwardPage. Inner failures are printed and the forward chosen so far is
	 * still returned.
	 */
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
		// Access is refused only when all four delegation checks fail. Holding any one of the
		// explorer, NTFS report or two security-report rights lets the request through.
		if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_EXPLORER_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.NTFS_REPORT_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.SECURITY_REPORT_SUB_ACCESS_OVER_OBJECTS_REPORTS_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.SECURITY_REPORT_SUB_PERMISSION_REPORTS_ACTION_ID)) {
			return new ActionForward("/403Error.do");
		}
		// Used when no branch below picks a more specific view, including when an exception aborts
		// processing part way.
		String forwardPage = "object";
		try{

			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"); // No I18N
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			// When no domainName parameter is sent, the domain selected for this helpdesk login is
			// used instead. That lookup's DOMAIN_NAME may itself be null.
			String domainName = request.getParameter("domainName"); // No I18N
			if(domainName == null)
			{
				Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
				domainName = selectedDomain.getProperty("DOMAIN_NAME"); // No I18N
			}

			// Exposed to the view as the "days" and "time" request attributes in the property
			// branches below. The time array holds one label per hour, "1" to "24".
			String[] days = {"sunday","monday","Tuesday","wednesday","thursday","friday","saturday"}; // No I18N
			String[] time = {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24"}; // No I18N

			try{
				String selectedObjectTab = request.getParameter("selectedObjectTab"); // No I18N
				String guid     = request.getParameter("guid"); // No I18N
				String objectClass      = request.getParameter("objectClass"); // No I18N
				String nodeClicked      = request.getParameter("nodeClicked"); // No I18N
				String objectName      = request.getParameter("objectName"); // No I18N
				String sid      =  request.getParameter("sid"); // No I18N
				// A SID-based request is turned into a GUID-based one before the common path runs.
				// If selectedObjectTab is missing, the resulting NullPointerException is caught by
				// the inner catch and the default forward is returned.
				if(selectedObjectTab.equalsIgnoreCase("sidProperties")){ // No I18N
					// The report form bean kept in the session supplies the domain list when no
					// domain could be resolved earlier.
					DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("ReportBean"); // No I18N
					if(domainName == null){
					String domainList[] = (String[])(String[]) bean.get("domains"); // No I18N
					// The first entry of the bean's domains array is a distinguished name, which
					// is converted to a domain name.
					if(domainList.length > 0 && domainList[0] != null){
						domainName = DomainUtil.getDomainNamefromDN(domainList[0]);
					}else{
						domainName = request.getParameter("domainName"); // No I18N
					}
					}
					// Keeps the text between the first "{" and the first "}", so "x{abc}y" yields
					// "abc". Without both braces, substring receives a negative or inverted range
					// and throws, and the inner catch ends processing.
					sid = sid.substring(sid.indexOf("{")+1,sid.indexOf("}")); // No I18N
					// The lookup returns each attribute as a list. Only the first GUID, the first
					// name and the last objectClass entry are used.
					Properties prop = ADHandler.getObjectPropertiesFromSid(domainName,loginId,sid);
					ArrayList classList = (ArrayList) prop.get("objectClass"); // No I18N
					ArrayList guidList = (ArrayList) prop.get("objectGUID"); // No I18N
					ArrayList nameList=(ArrayList)prop.get("name");
					guid = (String) guidList.get(0);
					objectName=(String)nameList.get(0);
					// Takes the last element of the objectClass list. For the list [top, person,
					// organizationalPerson, user] the class becomes "user".
					objectClass = (String)classList.get(classList.size()-1);
					// Once resolved, the request is treated as an activeDirectory-tab request, so
					// the property branch below handles it.
					selectedObjectTab = "activeDirectory"; // No I18N
				}

				// Workaround: objects of class "container" are looked up as organizationalUnit
				final String objClass = objectClass.equalsIgnoreCase("container") ?
				          "organizationalUnit" : objectClass;
				
				// The stored row for the GUID, looked up with "container" mapped to
				// organizationalUnit, overrides the request's DN and name when it exists. When no
				// row is found, the request parameters are used as sent.
				Row r = DirectoryObjectAPI.getInstance().getObject(guid, objClass);
				
				if(r != null)
				{
					// Later ACL, role, mailbox and tab lookups all key on this DN, so the database
					// value takes precedence over the nodeClicked parameter.
					nodeClicked = (String)r.get("DISTINGUISHED_NAME");

					// Resolves which column stores the "name" attribute for this class. A null
					// column name or a null value leaves objectName as the request sent it.
					String columnName = DirectoryObjectAPI.getInstance().getColumnName(objClass, "name");

					if( columnName != null && r.get(columnName)!=null)
						objectName = (String)r.get(columnName);
					
					// Falls back to the cn column only when neither the name column nor the
					// request supplied a name.
					if(objectName==null)
					{
						columnName = DirectoryObjectAPI.getInstance().getColumnName(objClass, "cn");
						objectName = (String)r.get(columnName);
					}
				}

				// Without a non-empty GUID and a class, no tab attributes are set and the default
				// forward is returned.
				if(guid != null && !guid.equalsIgnoreCase("") && objectClass != null){ // No I18N

					// guid without the surrounding braces
					String guidStr = guid.substring(guid.indexOf("{")+1,guid.indexOf("}")); // No I18N

					// Properties tab: loads live properties, adds the computer-only extras,
					// rewrites raw dates into display text, caches the result for this session and
					// picks the class-specific view.
					if(selectedObjectTab.equalsIgnoreCase("activeDirectory")) // No I18N
					{
						reportLogger.log(Level.INFO, "The objectclass : "+objectClass+" - for the domain : "+domainName);
						// Returns a Properties keyed by section name ("General", "Object" and
						// others), each section holding its own Properties. A lookup failure
						// yields an empty Properties.
						Properties p = getObjectPropertiesFromAD(domainName,loginId,objectClass,guidStr);
						// For computers, BitLocker recovery rows are read from the database by the
						// computer name in the General section, and the LAPS fields are added when
						// enabled.
						if(objectClass.equalsIgnoreCase("computer")){ // No I18N
							Properties p1 = (Properties) p.get("General"); // No I18N
							ArrayList bitlokcerInfo = getBitlockerInfo((String)p1.get("name"),domainName); // No I18N
							p.put("bitlockerDetails",bitlokcerInfo); // No I18N

							// When no BitLocker rows exist, checkStatus supplies a single status
							// text instead. It returns "-" when the computer has no database row.
							if(bitlokcerInfo.size() == 0)
								p.put("status",checkStatus((String)p1.get("name"),domainName,rb)); // No I18N

							Properties prop = (Properties) p.get("Object"); // No I18N
							// LAPS values are shown only when the helpdesk LAPS setting is on for
							// this login and the Object section exists. LAPSEnabled tells the view
							// which layout to render.
							if(HelpdeskUtil.isSettingsEnabledForHDT(loginId, "LAPS_SETTINGS") && prop != null)
							{
								p.put("LAPSEnabled", true); // No I18N
									String localAdminPwd =  (String) prop.get("ms-Mcs-AdmPwd");
									if(localAdminPwd !=  null)
									{
										p.put("LocalAdminPwd", localAdminPwd); // No I18N
									}
									// The expiration value is parsed as a Long before formatting.
									// A non-numeric value throws NumberFormatException, which the
									// inner catch turns into an aborted request.
									String localAdminPwdExpireDate = (String)prop.get("ms-Mcs-AdmPwdExpirationTime");
									if(localAdminPwdExpireDate != null)
									{
										p.put("LocalAdminPwdExpiresAt", DateTimeUtil.getDateFromFileTime(new Long(localAdminPwdExpireDate) ,loginId)); // No I18N
									}

							}
							else
							{
								p.put("LAPSEnabled", false);
							}
						}
						// The Object section is removed and put back only when one of the steps
						// below writes to it. guid was checked non-null above, so the guid step
						// always restores the section.
						Properties p1 = (Properties) p.remove("Object"); // No I18N
						if(p1 != null){
							// whenCreated and whenChanged arrive as numeric strings. Each is
							// removed, parsed as a Long, formatted through getDateFromFileTime for
							// this login, and stored back under the same key.
							String dateCreated = (String) p1.remove("whenCreated"); // No I18N
							if(dateCreated != null){
								p1.setProperty("whenCreated", DateTimeUtil.getDateFromFileTime(new Long(dateCreated), loginId));
								p.put("Object",p1); // No I18N
							}

							String dateModified = (String) p1.remove("whenChanged"); // No I18N
							if(dateModified != null){
								p1.setProperty("whenChanged", DateTimeUtil.getDateFromFileTime(new Long(dateModified), loginId)); // No I18N
								p.put("Object",p1); // No I18N
							}
							if(guid != null){
								p1.setProperty("guid", guid); // No I18N
								p.put("Object",p1); // No I18N
							}
							// For groups, the raw groupType number is replaced by a groupScope
							// entry. getGroupScope chooses a bundle key from its bits, and the
							// bundle supplies the display text.
							if(objectClass.equalsIgnoreCase("group")){ // No I18N
								Properties genProp = (Properties) p.remove("General"); // No I18N
								if(genProp != null){
									String groupScope = (String) genProp.remove("groupType"); // No I18N
									if(groupScope != null)
									{
										genProp.setProperty("groupScope",rb.getString(getGroupScope(groupScope))); // No I18N
										p.put("General",genProp); // No I18N
									}
								}
							}
							// Organizational units get a top-level "name" entry holding the
							// resolved object name alongside the sections.
							if(objectClass.equalsIgnoreCase("organizationalUnit")){
								p.put("name",objectName);
							}

							// Builds the ACL rows now, so the security data is already in the
							// request and in DomainInfoCache when this view renders or an export
							// follows.
							getAcls(request,"ADSMADExplorerACLs",domainName,guid,nodeClicked );// No I18N
							// Stored per session ID. exportADExplorerData reads this snapshot back
							// for object classes whose export data does not come from the
							// database.
							DomainInfoCache.getInstance().setObjectProperties(request.getSession().getId(), p); // No I18N
							request.setAttribute("objectProp",p); // No I18N

							// Only these eight classes have a class-named forward. Any other class
							// keeps "object".
							if(objectClass.equalsIgnoreCase("user") || objectClass.equalsIgnoreCase("computer") || objectClass.equalsIgnoreCase("group") || objectClass.equalsIgnoreCase("organizationalUnit") || objectClass.equalsIgnoreCase("contact") || objectClass.equalsIgnoreCase("volume") || objectClass.equalsIgnoreCase("printQueue") || objectClass.equalsIgnoreCase("domainDNS")) // No I18N
							{
								forwardPage = objectClass;
							}
							// The reportProperties parameter selects the "<class>Properties"
							// forward, for example "userProperties". It does not apply to dynamic
							// distribution lists, containers or DNS zones, which keep the choice
							// made above.
							if(request.getParameter("reportProperties") != null && !objectClass.equalsIgnoreCase("msExchDynamicDistributionList") && !objectClass.equalsIgnoreCase("container") && !objectClass.equalsIgnoreCase("dnsZone")) // No I18N
							{
								forwardPage = objectClass + "Properties"; // No I18N
							}
							request.setAttribute("days",days); // No I18N
							request.setAttribute("time",time); // No I18N
							request.setAttribute("object",objectClass); // No I18N
						}
					}
					else if(selectedObjectTab.equalsIgnoreCase("sidProperties")) // No I18N
					{
						// Same date formatting and forward selection as the properties branch. It
						// has no computer extras, no guid entry, no ACL load and no session
						// caching.
						Properties p = getObjectPropertiesFromAD(domainName,loginId,objectClass,guidStr);
						Properties p1 = (Properties) p.remove("Object"); // No I18N
						if(p1 != null){
							String dateCreated = (String) p1.remove("whenCreated"); // No I18N
							if(dateCreated != null){
								p1.setProperty("whenCreated", DateTimeUtil.getDateFromFileTime(new Long(dateCreated), loginId));
								p.put("Object",p1); // No I18N
							}

							String dateModified = (String) p1.remove("whenChanged"); // No I18N
							if(dateModified != null){
								p1.setProperty("whenChanged", DateTimeUtil.getDateFromFileTime(new Long(dateModified), loginId));
								p.put("Object",p1); // No I18N
							}


							request.setAttribute("objectProp",p); // No I18N
							if(objectClass.equalsIgnoreCase("user") || objectClass.equalsIgnoreCase("computer") || objectClass.equalsIgnoreCase("group") || objectClass.equalsIgnoreCase("organizationalUnit") || objectClass.equalsIgnoreCase("contact") || objectClass.equalsIgnoreCase("volume") || objectClass.equalsIgnoreCase("printQueue") || objectClass.equalsIgnoreCase("domainDNS")) // No I18N
							{
								forwardPage = objectClass;
							}
							// Unlike the branch above, reportProperties switches every class to
							// its "<class>Properties" forward.
							if(request.getParameter("reportProperties") != null) // No I18N
							{
								forwardPage =  objectClass + "Properties"; // No I18N
							}
							request.setAttribute("days",days); // No I18N
							request.setAttribute("time",time); // No I18N
							request.setAttribute("object",objectClass); // No I18N
						}
					}
					else if(selectedObjectTab.equalsIgnoreCase("acls")) // No I18N
					{
						// ACL tab: sort column and direction come from the request, defaulting to
						// ACE_TYPE ascending.
						String columnName = "ACE_TYPE"; // No I18N
						if(request.getParameter("columnName") != null) // No I18N
							columnName = request.getParameter("columnName"); // No I18N

						request.setAttribute("columnName",columnName); // No I18N

						String ascending = "true"; // No I18N
						if(request.getParameter("ascending") != null) // No I18N
							ascending = request.getParameter("ascending"); // No I18N

						request.setAttribute("ascending",ascending); // No I18N
						// When the tree node itself was clicked, the session's property snapshot
						// is refreshed first, so a later export uses this object rather than the
						// previously viewed one.
						String isNodeClicked = request.getParameter("isNodeClicked"); // No I18N
						if(isNodeClicked != null && isNodeClicked.equalsIgnoreCase("true"))
							setObjectPropertiesToCache(objectClass,domainName,loginId,guidStr,request,guid, nodeClicked);
						getAcls(request,"ADSMADExplorerACLs",domainName,guid, nodeClicked );// No I18N
						// SIDs are read for the object's DN, and the first one becomes the default
						// filter. An empty list makes get(0) throw, which the inner catch handles.
						ArrayList sidList = ADViewerUtil.getSIDs(nodeClicked);
						DynaActionForm objectPropBean = (DynaActionForm) form;
						objectPropBean.set("sidListForFilter",sidList); // No I18N
						objectPropBean.set("sidForFilter",(String)sidList.get(0)); // No I18N
						reportLogger.log(Level.INFO,"The Props that are set are sidForFilter :"+objectPropBean.get("sidForFilter")+"\nsidListForFilter is "+objectPropBean.get("sidListForFilter")); // No I18N

						// sortColumnIndex is the position of columnName in this array, so
						// PERMISSION gives 2. An unknown column name sets no index.
						String[] sortColumns = {"ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO"}; // No I18N
						for(int i=0;i<sortColumns.length;i++)
						{
							if(columnName.equals(sortColumns[i]))
							{
								request.setAttribute("sortColumnIndex",new Integer(i)); // No I18N
							}
						}

						// Only the exact string "true" selects the up icon. Any other value,
						// including "TRUE", selects the down icon.
						if(ascending.equals("true")) // No I18N
						{
							request.setAttribute("sortImage","icn-wite-up"); // No I18N
						}
						else
						{
							request.setAttribute("sortImage","icn-wite-down"); // No I18N
						}
						forwardPage = "acls"; // No I18N
					}
					else if(selectedObjectTab.equalsIgnoreCase("role")) // No I18N
					{
						// Delegation entries that cover the object's DN. size is 0 and no list
						// attribute is set when none exist.
						ArrayList list = TemplateHandler.checkForDelegation(nodeClicked);
						int size = 0;
						if(list.isEmpty())
						{
							request.setAttribute("size",new Integer(0)); // No I18N
						}
						else
						{
							size = list.size();
							request.setAttribute("size",new Integer(size)); // No I18N
							request.setAttribute("delegationList",list); // No I18N
						}
						forwardPage = "role";
					}
					else if(selectedObjectTab.equalsIgnoreCase("mailboxRights")) // No I18N
					{
						// Mailbox rights tab: the object is treated as a mailbox only if its DN
						// equals, ignoring case, the DN of one of the domain's mailbox users.
						// Mailbox ACLs come from a separate table.
						ArrayList objectList = null;
						boolean isMailBox = false;
						// Fetches the domain's mailbox users with the same arguments
						// fillTabProperties uses when it decides whether to show this tab.
						objectList = ExchangeHandler.getMailBoxUsers(null ,domainName,-1,-1);
						for(int i=0;i<objectList.size();i++)
						{
							Properties object = (Properties) objectList.get(i);
							String dn = object.getProperty("DISTINGUISHED_NAME");
							if(dn.equalsIgnoreCase(nodeClicked))
							{
								isMailBox = true;
								break;
							}
						}
						if(isMailBox) // No I18N
						{

							String columnName = "ACE_TYPE"; // No I18N
							if(request.getParameter("columnName") != null) // No I18N
								columnName = request.getParameter("columnName"); // No I18N

							request.setAttribute("columnName",columnName); // No I18N

							String ascending = "true"; // No I18N
							if(request.getParameter("ascending") != null) // No I18N
								ascending = request.getParameter("ascending"); // No I18N

							request.setAttribute("ascending",ascending); // No I18N

							// Mailbox permissions are stored and sorted in the ADSMMailBoxACLs
							// table rather than the directory ACL table.
							getAcls(request,"ADSMMailBoxACLs",domainName,guid, nodeClicked );// No I18N
							ArrayList sidList = ADViewerUtil.getSIDs(nodeClicked);
							DynaActionForm objectPropBean = (DynaActionForm) form;
							objectPropBean.set("sidListForFilter",sidList); // No I18N
							objectPropBean.set("sidForFilter",(String)sidList.get(0)); // No I18N
							reportLogger.log(Level.INFO,"The Props that are set are sidForFilter :"+objectPropBean.get("sidForFilter")+"\nsidListForFilter is "+objectPropBean.get("sidListForFilter")); // No I18N

							String[] sortColumns = {"ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO"}; // No I18N
							for(int i=0;i<sortColumns.length;i++)
							{
								if(columnName.equals(sortColumns[i]))
								{
									request.setAttribute("sortColumnIndex",new Integer(i)); // No I18N
								}
							}

							// This tab uses image paths for its sort icons, while the acls tab
							// uses style class names.
							if(ascending.equals("true")) // No I18N
							{
								request.setAttribute("sortImage","images/sortdown.gif"); // No I18N
							}
							else
							{
								request.setAttribute("sortImage","images/sortup.gif"); // No I18N
							}
							// Tells the shared ACL view that the rows are mailbox rights.
							request.setAttribute("Acltype","mailbox"); // No I18N
							forwardPage = "acls";
						}
						else
						{
							// Non-mailbox fallback: renders the ordinary directory ACLs in the
							// same view.
							String columnName = "ACE_TYPE";
							if(request.getParameter("columnName") != null)
								columnName = request.getParameter("columnName");

							request.setAttribute("columnName",columnName);

							String ascending = "true";
							if(request.getParameter("ascending") != null)
								ascending = request.getParameter("ascending");

							request.setAttribute("ascending",ascending);

							getAcls(request,"ADSMADExplorerACLs",domainName,guid, nodeClicked );// No I18N
							ArrayList sidList = ADViewerUtil.getSIDs(nodeClicked);
							DynaActionForm objectPropBean = (DynaActionForm) form;
							objectPropBean.set("sidListForFilter",sidList); // No I18N
							objectPropBean.set("sidForFilter",(String)sidList.get(0)); // No I18N
							reportLogger.log(Level.INFO,"The Props that are set are sidForFilter :"+objectPropBean.get("sidForFilter")+"\nsidListForFilter is "+objectPropBean.get("sidListForFilter")); // No I18N

							String[] sortColumns = {"ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO"};
							for(int i=0;i<sortColumns.length;i++)
							{
								if(columnName.equals(sortColumns[i]))
								{
									request.setAttribute("sortColumnIndex",new Integer(i));
								}
							}

							if(ascending.equals("true"))
							{
								request.setAttribute("sortImage","images/sortdown.gif");
							}
							else
							{
								request.setAttribute("sortImage","images/sortup.gif");
							}
							forwardPage = "acls";
							// The attribute name is the tab name itself, "mailboxRights", with the
							// value "acls", so the view can tell the fallback happened.
							request.setAttribute(selectedObjectTab,"acls");
						}
					}
					// Attributes shared by every tab, set after the tab-specific work.
					ArrayList templateList = SecurityClientUtil.getTemplates(loginId);
					request.setAttribute("templateList",templateList);
					request.setAttribute("icon",ADClientUtil.getIcon(objectClass));
					request.setAttribute("objectName",objectName); // No I18N
					request.setAttribute("guid",guid); // No I18N
					request.setAttribute("domainName",domainName); // No I18N
					request.setAttribute("objectClass",objectClass); // No I18N
					request.setAttribute("selectedObjectTab",selectedObjectTab); // No I18N
					// Builds the tab strip for the JSP view, adding the mailbox rights tab only
					// when the DN matches a mailbox user.
					fillTabProperties(request, guid, nodeClicked, objectName);
					reportLogger.log(Level.INFO,"********ObjectPropertiesAction*********"); // No I18N
				}
			}
			catch(Exception e){
				// The forward chosen before the exception is still returned, so the view may
				// render with partial attributes.
				e.printStackTrace();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		// Resolves the chosen name through the Struts mapping, for example "acls" or "user".
		return mapping.findForward(forwardPage);

	}

	/**
	 * Builds one Jasper print per main heading, each holding one sub-report per sub heading. It
	 * then streams all prints as a single PDF, HTML or XLSX response. The sections come from
	 * database values, the session caches or the entitlement helpers. Any failure is printed and
	 * the virtualizer is still cleaned up.
	 */
	public void exportADExplorerData(HttpServletRequest request,HttpServletResponse response,String domainName,Long loginId,String reportType,String guid,String objectClass,String objectName,String nodeClicked,JSONObject tablePropsData,boolean hasGAppsConfigured,boolean hasEntitlements,boolean isLapsSettingsConfigured)
	{
		JRSwapFileVirtualizer virtualizer = null;
		try
		{
			// The temp/result_data folder under product.home, or under server.home when
			// product.home is unset, receives the intermediate .jrprint files.
			String productHome = System.getProperty("product.home");
			if(productHome == null){ productHome = System.getProperty("server.home"); }
			JSONObject tableProp = null;
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			Map inputParams = new HashMap();
			inputParams.put("loginId",loginId);
			inputParams.put("Page",rb.getString( "admp.reports_export.pagefooter.page" ));
			// Classes other than the six with their own headings use the "container" headings.
			// Among those, every class except builtinDomain and container exports from the
			// session's live property snapshot instead of the database.
			String categoryObjectClass = objectClass;
			
			boolean getDataFromNative = false;
			if(!objectClass.equalsIgnoreCase("user") && !objectClass.equalsIgnoreCase("group") && !objectClass.equalsIgnoreCase("contact") && !objectClass.equalsIgnoreCase("organizationalUnit") && !objectClass.equalsIgnoreCase("computer") && !objectClass.equalsIgnoreCase("o365User"))
			{
				categoryObjectClass = "container";
				if(!objectClass.equalsIgnoreCase("builtinDomain") && !objectClass.equalsIgnoreCase("container"))
				{
					getDataFromNative = true;
				}
			}
			JSONObject windowsLapsResults = new JSONObject();
			String allowLAPSPwdExportStr = ADSMPersUtil.getSyMParameter("ALLOW_LAPS_PWD_EXPORT");
			// The LAPS password is exported for the admin login, or when the ALLOW_LAPS_PWD_EXPORT
			// parameter parses as true. Boolean.parseBoolean ignores case and treats null as
			// false.
			boolean allowLAPSPwdExport = CommonUtil.ADMIN_LOGIN_ID.equals(loginId) || (allowLAPSPwdExportStr != null && Boolean.parseBoolean(allowLAPSPwdExportStr));
			// Windows LAPS is queried only for computers. Its isWindowsLapsPresent flag decides
			// which LAPS categories the heading queries below keep.
			if(objectClass.equalsIgnoreCase("computer"))
			{
				fillWindowsLapsDetailsIfPresent(windowsLapsResults, domainName, loginId, objectName, allowLAPSPwdExport);
			}
			// optBoolean yields false when the key is missing, for example when the query found
			// nothing or failed.
			Boolean isWindowsLapsPresent = windowsLapsResults.optBoolean("isWindowsLapsPresent");
			
			// tabId is null, so headings from every tab of the class are exported, not just one
			// tab's.
			ArrayList mainHeading = getMainHeadingData(categoryObjectClass, null, hasGAppsConfigured, isLapsSettingsConfigured, isWindowsLapsPresent);
			Properties subHeading =  getSubHeadingData(mainHeading,categoryObjectClass, hasGAppsConfigured, isLapsSettingsConfigured, isWindowsLapsPresent);
			Hashtable hash  = ReportAttributeHandler.getInstance().getADExplorerViewAttributes(categoryObjectClass);
			JSONObject resultData = new JSONObject();
			// Database-backed classes have their attribute values written into resultData, keyed
			// by attribute ID as a string.
			if(!getDataFromNative) {
				getObjectPropertiesFromDB(hash, mainHeading, subHeading, objectClass, guid, resultData, domainName);
			}
			// For users with a linked cloud account, that account's headings and values are
			// appended to the same structures.
			if(objectClass.equalsIgnoreCase("user"))
			{
				getM365Data(hash, mainHeading, subHeading, domainName, guid, loginId, resultData, hasGAppsConfigured, isLapsSettingsConfigured);
			}
			// The security heading is added after the database headings. The helpers below add
			// their own headings only when they have rows, so the print order follows this list.
			mainHeading.add("admp.ad_explorer.view_props.common.heading.security_details");
			ArrayList objectOUsDetailsList = new ArrayList();
			ArrayList<Properties> oUsAttributes = new ArrayList<Properties>();
			// OU-like objects export their child objects. The heading is added only when at least
			// one child was found.
			if(objectClass.equalsIgnoreCase("organizationalUnit") || objectClass.equalsIgnoreCase("container") || objectClass.equalsIgnoreCase("builtinDomain")){
				getOUObjectData(objectOUsDetailsList, oUsAttributes, mainHeading, guid, domainName, loginId, authObject, true, tablePropsData);
			}
			ArrayList fsmAttributes = new ArrayList();
			ArrayList fsmPermissionList = new ArrayList();
			Hashtable<String,ArrayList<String>> keyVsHierarchyValue = new Hashtable<String,ArrayList<String>>();

			// Each entitlement section needs the license (hasEntitlements), the tab right and a
			// user or group class. The M365 section below checks objectClass directly and so
			// accepts only users.
			if(hasEntitlements && ClientAuthorizationUtil.isAuthorized(request, ADExplorerConstants.NTFS_ENTITILEMENT_TAB_ACTION_ID)) {
				if(categoryObjectClass.equalsIgnoreCase("user") || categoryObjectClass.equalsIgnoreCase("group"))
				{
					getNTFSPermissionData(fsmAttributes, fsmPermissionList, keyVsHierarchyValue, mainHeading, tablePropsData, guid, domainName, rb);
				}
			}
			ArrayList securityAclsAttributes = new ArrayList();
			ArrayList securityAclsList = new ArrayList();
			Hashtable<String,ArrayList<String>> keyVsAceHierarchyValue = new Hashtable<String,ArrayList<String>>();
			if(hasEntitlements && ClientAuthorizationUtil.isAuthorized(request, ADExplorerConstants.AD_SECURITY_ENTITILEMENT_TAB_ACTION_ID))
			{
				if(categoryObjectClass.equalsIgnoreCase("user") || categoryObjectClass.equalsIgnoreCase("group"))
				{
					getSecurityAclsData(securityAclsAttributes, securityAclsList, keyVsAceHierarchyValue, mainHeading, tablePropsData, guid, domainName, rb);
				}
			}
			ArrayList groupMemList = new ArrayList();
			ArrayList groupMemAttributes = new ArrayList();
			Hashtable multipleValuesSids = new Hashtable();
			Hashtable<String,ArrayList<ArrayList<String>>> groupkeyVsHierarchyValue = new Hashtable<String,ArrayList<ArrayList<String>>>();

			if(hasEntitlements && ClientAuthorizationUtil.isAuthorized(request, ADExplorerConstants.GRP_ENTITILEMENT_TAB_ACTION_ID)) {
				if(categoryObjectClass.equalsIgnoreCase("user") || categoryObjectClass.equalsIgnoreCase("group"))
				{
					getGroupMembershipData(groupMemList, groupMemAttributes, multipleValuesSids, groupkeyVsHierarchyValue,tablePropsData, guid, domainName, loginId, mainHeading);
				}
			}
			ArrayList o365MemberOfList = new ArrayList();
			ArrayList o365MemberOfAttributes = new ArrayList();
			if(hasEntitlements && ClientAuthorizationUtil.isAuthorized(request, ADExplorerConstants.M365_ENTITILEMENT_TAB_ACTION_ID)) {
				if(objectClass.equalsIgnoreCase("user")) {
					getM365EntitlementsData(o365MemberOfList, o365MemberOfAttributes, mainHeading, subHeading, hash, domainName, guid, loginId, resultData, hasGAppsConfigured, isLapsSettingsConfigured);
				}
			}
			// Windows LAPS values are merged into resultData so the customized-value lookup finds
			// them under their attribute IDs.
			if(isWindowsLapsPresent && !windowsLapsResults.isEmpty()) {
				JSONUtil.mergeJSONObject(resultData, windowsLapsResults);
			}
			ArrayList list=new ArrayList();
			// Prints go to basepath as NTFSJrPrint-<n>.jrprint. Compiled sub-reports and the swap
			// file live in jasperDir under the web application root.
			String basepath = productHome + File.separator +"temp"+File.separator+"result_data"+File.separator;
			String basepathForFile = request.getSession().getServletContext().getRealPath("/");
			String jasperDir = basepathForFile + "jasperreports" + File.separator+"jasper"+File.separator;
			// A swap file with 1024-byte blocks growing by at least 100 blocks. The virtualizer
			// keeps up to 50 pages in memory, and its last argument makes it own and dispose of
			// the swap file at cleanup.
			JRSwapFile swapFile = new JRSwapFile(jasperDir, 1024, 100);
			virtualizer = new JRSwapFileVirtualizer(50, swapFile, true);
			String reportFileName=basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+"MasterReportDesign.xml";
			String reportName = "ADExplorerReport";
			String type = request.getParameter("type");
			ArrayList attributelist = new ArrayList();
			// A single column definition for the master report: attribute 9001 read from
			// COMMON_NAME with a TABLE_NAME of "EMPTY".
			Properties attributeProp = new Properties();
			attributeProp.put("ATTRIB_ID", 9001);
			attributeProp.put("ATTRIB_LDAP_NAME", "cn");
			attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.name"));
			attributeProp.put("TABLE_NAME", "EMPTY");
			attributeProp.put("ATTRIB_COLUMN_NAME", "COMMON_NAME");
			attributelist.add(attributeProp);
			Locale locale = I18NUtil.getDefaultLocale(request);
			Hashtable columnWidths = new Hashtable();

			int currentJrPrintNo = 0;
			SubReportJRDataSource dataSource = null;
			JRArrayList printNameList = new JRArrayList();
			// The master design is loaded here and reloaded at the end of every heading iteration,
			// because each fill adds bands to it.
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName); // This will load your .jrxml file into JasperDesign
			jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(reportName));
			// Add the common properties such as font.
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign,locale,loginId);
			JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();

			JasperReport jasperReport = null;
			// Running page offset passed to each print, so numbering continues across prints. If
			// heading 0 fills 3 pages, heading 1 is filled with AddToPgNumber 3.
			int AddToPgNumber = 0;
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.domain_name"));
			inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.exported_at"));
			inputParams.put("Page",rb.getString( "admp.reports_export.pagefooter.page" ));

			inputParams.put("REPORT_VIRTUALIZER", virtualizer);
			inputParams.put("desc", domainName);

			Date date = new Date();

			String genTime = DateTimeUtil.getDateFormat(loginId).format(date);
			inputParams.put("date", genTime);

			// A single sub-report descriptor. Every sub heading reuses the same Properties object,
			// and its ATTRIBUTE_LIST and SUBREPORT_DESIGN entries are overwritten each time.
			ArrayList subReportsList = getSubreportDetails();
			
			ArrayList securityAttributeList = getSecurityAttributes();
			
			int pageColumnWidth = 0;
			ArrayList securityList = new ArrayList();
			// ACL rows cached by the last getAcls call for this session. When absent, they are
			// built now using the "acls" table properties and read back from the cache.
			Hashtable hashValue = DomainInfoCache.getInstance().getObjectACLs();
			securityList = (ArrayList)hashValue.get(request.getSession().getId());
			if(securityList == null) {
				tableProp = new JSONObject();
				if(tablePropsData.has("acls")) {
					tableProp = (JSONObject)tablePropsData.get("acls");
				}
				getAcls(request, "ADSMADExplorerACLs", domainName, guid, nodeClicked, tableProp);
				hashValue = DomainInfoCache.getInstance().getObjectACLs();
				securityList = (ArrayList)hashValue.get(request.getSession().getId());
			}
			// Terminal-service properties cached by fillObjectProperties for users. Null when that
			// method has not run for this session.
			hashValue = DomainInfoCache.getInstance().getUserTerminalProps();
			Properties userTerminalProps = (Properties)hashValue.get(request.getSession().getId());
			Properties adCacheProps = null;
			// The property snapshot cached by fillObjectProperties or setObjectPropertiesToCache
			// for this session.
			if(getDataFromNative)
			{
				 hashValue = DomainInfoCache.getInstance().getObjectProperties();
				 adCacheProps = (Properties)hashValue.get(request.getSession().getId());
			}
			// For each main heading, t becomes [heading text, data...]. Special headings carry
			// prepared row lists and, where used, a hierarchy map and key column name. Ordinary
			// headings carry one Hashtable per sub heading.
			for(int j =0;j<mainHeading.size();j++)
			{
				// Special headings have one synthetic sub heading, so subHeadingSize stays 1. Only
				// ordinary headings take their size from getSubHeadingData.
				int subHeadingSize = 1;
				boolean getDataFromDB = false;
				ArrayList subHeadingArray = new ArrayList();
				Properties subHeadingProp = new Properties();
				ArrayList t = new ArrayList();
				columnWidths = new Hashtable();
				list=new ArrayList();
				if(((String)mainHeading.get(j)).equalsIgnoreCase("admp.ad_explorer.view_props.common.heading.security_details"))
				{
					subHeadingProp.put("CATEGORY_NAME", "securityDetails");
					subHeadingArray.add(subHeadingProp);
					t.add(rb.getString("admp.ad_explorer.view_props.common.heading.security_details"));
					t.add(securityList);
				}
				else if(((String)mainHeading.get(j)).equalsIgnoreCase("admp.ad_explorer.ou_objects.heading.details"))
				{
					subHeadingProp.put("CATEGORY_NAME", "ouObjectDetails");
					subHeadingArray.add(subHeadingProp);
					t.add(rb.getString("admp.ad_explorer.ou_objects.heading.details"));
					t.add(objectOUsDetailsList);
				}
				else if(((String)mainHeading.get(j)).equalsIgnoreCase("admp.mgmt.category.file_server_management"))
				{
					subHeadingProp.put("CATEGORY_NAME", "fsmPermissionDetails");
					subHeadingArray.add(subHeadingProp);
					t.add(rb.getString("admp.subreports.heading.fsm")); //$NON-NLS-1$
					t.add(fsmPermissionList);
					t.add(keyVsHierarchyValue);
					// Names the column whose value keys into the hierarchy map for each row;
					// OBJECT_GUID is also used for group membership.
					t.add("OBJECT_GUID");

				}
				else if(((String)mainHeading.get(j)).equalsIgnoreCase("admp.ad_explorer.view_props.common.heading.ad_object_permission"))
				{
					subHeadingProp.put("CATEGORY_NAME", "securityAclsDetails");
					subHeadingArray.add(subHeadingProp);
					t.add(rb.getString("admp.ad_explorer.view_props.common.heading.ad_object_permission")); //NO OUTPUTFORMAT
					t.add(securityAclsList);
					t.add(keyVsAceHierarchyValue);
					// ACL permission rows key their hierarchy by the trustee's GUID column.
					t.add("TRUSTEE_OBJECT_GUID");
				}
				else if(((String)mainHeading.get(j)).equalsIgnoreCase("admp.common.attrib_disp_name.group_selection"))
				{
					subHeadingProp.put("CATEGORY_NAME", "groupMemDetails");
					subHeadingArray.add(subHeadingProp);
					t.add(rb.getString("admp.common.attrib_disp_name.group_selection"));
					t.add(groupMemList);
					t.add(groupkeyVsHierarchyValue);
					t.add("OBJECT_GUID");
					// Group membership also passes the multi-valued SID table built by
					// fillGroupMemberShipData.
					t.add(multipleValuesSids);
				}
				else if(((String)mainHeading.get(j)).equalsIgnoreCase("admp.common.attrib_disp_name.m365_group_selection"))
				{
					subHeadingProp.put("CATEGORY_NAME", "o365MemberOfDetails");
					subHeadingArray.add(subHeadingProp);
					t.add(rb.getString("admp.common.attrib_disp_name.m365_group_selection"));
					t.add(o365MemberOfList);
				}
				else
				{
					// Ordinary headings: the sub heading list comes from getSubHeadingData and
					// values are fetched per sub heading below.
					subHeadingArray = (ArrayList)subHeading.get(mainHeading.get(j));
					subHeadingSize = subHeadingArray.size();
					String mainheadvalue = rb.getString((String)mainHeading.get(j));
					t.add(mainheadvalue);
					getDataFromDB = true;
				}

				for(int i=0;i<subHeadingSize;i++)
				{
					// Native classes use getDataForExport, which fills only the general
					// object-details rows. Database classes go through ADExplorerHandler with the
					// export flag and the LAPS password permission.
					if(getDataFromDB)
					{
						ArrayList exportData = null;
						Properties subCategoryProp = (Properties)subHeadingArray.get(i);
						Integer categoryId	 	   = (Integer)subCategoryProp.get("CATEGORY_ID");
						String subHeadingName	   = (String)subCategoryProp.get("CATEGORY_NAME");
					
						if(getDataFromNative) {	
							exportData = getDataForExport((String)mainHeading.get(j),subHeadingName,adCacheProps,loginId);		
						}
						else
						{
							exportData = ADExplorerHandler.getUICustomizedValues(categoryId,resultData,hash,rb,loginId,userTerminalProps,domainName,true, allowLAPSPwdExport);
						}
						inputParams.put("title",objectName);
						Hashtable ht = new Hashtable();
						ht.clear();
						// Each sub heading's rows are keyed "exportArray" plus its index, so the
						// second sub heading uses "exportArray1".
						ht.put("exportArray"+i,exportData);
						t.add(ht);
					}
					Properties prop = (Properties)subReportsList.get(0);

					String subReportId = String.valueOf(1);
					Properties subCategoryProp = (Properties)subHeadingArray.get(i);
					String name = (String)subCategoryProp.get("CATEGORY_NAME");

					String subreportFileName = (String)prop.get("FILE_NAME");
					// The heading text is the bundle entry for the sub heading name. The special
					// sub reports replace it with fixed keys below.
					String heading = rb.getString(name);
					if(name.equalsIgnoreCase("securityDetails"))
					{
						heading = rb.getString("admp.ad_explorer.view_props.common.heading.ace");
					}
					else if(name.equalsIgnoreCase("ouObjectDetails"))
					{
						heading = rb.getString("admp.ad_explorer.view_props.common.heading.object_details");
					}
					else if(name.equalsIgnoreCase("fsmPermissionDetails"))
					{
						heading = rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.selected_folders"); //$NON-NLS-1$
					}
					else if(name.equalsIgnoreCase("securityPermissionDetails"))
					{
						heading = rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.selected_folders"); //$NON-NLS-1$
					}
					else if(name.equalsIgnoreCase("o365MemberOfDetails"))
					{
						heading = rb.getString("admp.common.attrib_disp_name.m365_group_selection"); //$NON-NLS-1$
					}
					else if(name.equalsIgnoreCase("groupMemDetails"))
					{
						heading = rb.getString("admp.common.attrib_disp_name.group_selection"); //$NON-NLS-1$						
					}
					else if(name.equalsIgnoreCase("securityAclsDetails"))
					{
						heading = rb.getString("reports.security_acls.permission"); //NO OUTPUTFORMAT
					}


					String subReportFile = basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+ subreportFileName ;
					// The compiled sub-report file is named after the sub heading, for example
					// securityDetails.jasper, so each sub heading writes its own file.
					String jasperFile = basepathForFile + "jasperreports" + File.separator+"jasper"+File.separator+name+".jasper"; 
					JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);
					JRDesignBand hBand = (JRDesignBand)subJasperDesign.getColumnHeader();
					JRDesignBand dBand = (JRDesignBand)subJasperDesign.getDetail();
					subJasperDesign.setName(name);					
					// Database headings use the two default columns from getSubReportAttributes.
					// The special sub reports substitute the column lists their helpers built.
					ArrayList subAttributeList = getSubReportAttributes(subReportId);
					
					if(name.equalsIgnoreCase("securityDetails"))
					{
						subAttributeList = securityAttributeList;
					}
					else if(name.equalsIgnoreCase("ouObjectDetails"))
					{
						subAttributeList = oUsAttributes;
					}
					else if(name.equalsIgnoreCase("fsmPermissionDetails"))
					{
						subAttributeList = fsmAttributes;
					}
					else if(name.equalsIgnoreCase("securityAclsDetails"))
					{
						subAttributeList = securityAclsAttributes;
					}
					else if(name.equalsIgnoreCase("o365MemberOfDetails"))
					{
						subAttributeList = o365MemberOfAttributes;
					}
					else if(name.equalsIgnoreCase("groupMemDetails"))
					{
						subAttributeList = groupMemAttributes;
					}

					Hashtable exportParams = JRFieldDesignUtil.exportSettings();
					pageColumnWidth = subJasperDesign.getColumnWidth();
					String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
					// When FIXED_EXPORT_WIDTH is "TRUE" (ignoring case), the page column width is
					// recomputed from the export settings.
					if(fixedExportWidth != null && (fixedExportWidth.equalsIgnoreCase("TRUE")))
					{
						pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);
					}
					// Fixed pixel widths keyed by attribute ID. Key 1 matches the ACCESS_HIERARCHY
					// column that the entitlement helpers append with ATTRIB_ID 1.
					if(name.equalsIgnoreCase("securityDetails"))
					{
						columnWidths.put(11161, 70);
						columnWidths.put(11162, 120);
					    columnWidths.put(11163, 185);
					    columnWidths.put(11164, 125);
					}
					else if(name.equalsIgnoreCase("ouObjectDetails"))
					{
						columnWidths.put(8001, 125);
						columnWidths.put(8008, 125);
						columnWidths.put(8005, 125);
						columnWidths.put(8006, 125);
					}
					else if(name.equalsIgnoreCase("fsmPermissionDetails"))
					{
						columnWidths.put(70004, 100);
						columnWidths.put(70002, 100);
						columnWidths.put(70003, 100);
						columnWidths.put(70001, 50);
						columnWidths.put(70005, 50);	
						columnWidths.put(1, 100);
					}
					else if(name.equalsIgnoreCase("securityAclsDetails"))
					{
						columnWidths.put(75201, 50);
						columnWidths.put(75204, 50);	
						columnWidths.put(75203, 50);
						columnWidths.put(75205, 50);
						columnWidths.put(75401, 100);
						columnWidths.put(75402, 50);	
						columnWidths.put(75403, 50);
						columnWidths.put(1, 100);
					}
					else if(name.equalsIgnoreCase("o365MemberOfDetails"))
					{
						columnWidths.put(17357, 80);
						columnWidths.put(17358, 80);	
						columnWidths.put(17359, 50);
						columnWidths.put(17360, 120);
						columnWidths.put(17361, 120);
						columnWidths.put(17362, 50);
					}
					else if(name.equalsIgnoreCase("groupMemDetails"))
					{
						columnWidths.put(2001, 100);
						columnWidths.put(2011, 150);	
						columnWidths.put(2012, 150);
						columnWidths.put(1, 100);
					}
					else
					{
						columnWidths.put(10162, 200); //No I18N
						columnWidths.put(10163, 300);
					}
					// When a maxColumnWidth entry is present, the width becomes that value plus 2
					// pixels per gap. A value of 500 with 2 remaining entries gives 500 + 3 × 2 =
					// 506, and a page width of 566.
					Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
			        if(widthValue != null)
			        {
			        	pageColumnWidth = (widthValue.intValue() + ((columnWidths.size()+1) * 2 )); // 2 -> two pixel difference between two columns
						subJasperDesign.setColumnWidth(pageColumnWidth);
						subJasperDesign.setPageWidth(pageColumnWidth + 60);
			        }
					// Lays out the sub-report bands from the chosen columns and widths, then
					// stores the list and design in the shared descriptor before compiling.
					JRDesignUtil.fillObjectBandSubReport(columnWidths,subJasperDesign,hBand,dBand,subAttributeList,reportType,rb,loginId,locale,subReportFile,heading,name);

					prop.put("ATTRIBUTE_LIST",subAttributeList);
					prop.put("SUBREPORT_DESIGN",subJasperDesign);
					JasperCompileManager.compileReportToFile(subJasperDesign,jasperFile);

				}
				list.add(t);
				inputParams.put("AddToPgNumber",AddToPgNumber);
				// Adds one band per sub heading to the master design for this heading.
				JRDesignUtil.fillObjectBand(columnWidths,jasperDesign,headerBand, detailBand, attributelist, reportType,rb,loginId,locale,subReportsList,subHeadingSize,subHeadingArray);
				ObjectJRDataSource dataSource1 = new ObjectJRDataSource(list);
				jasperReport = JasperCompileManager.compileReport(jasperDesign);
				// Each heading is compiled and filled into its own .jrprint file, and the file
				// path is recorded. The element is then read back as a JasperPrint to count its
				// pages.
				JasperFillManager.fillReportToFile(jasperReport,basepath+"NTFSJrPrint-"+currentJrPrintNo+".jrprint",inputParams,dataSource1);
				printNameList.add(basepath+"NTFSJrPrint-"+currentJrPrintNo+".jrprint");
				JasperPrint printObj = (JasperPrint)printNameList.get(currentJrPrintNo);
				AddToPgNumber = AddToPgNumber + printObj.getPages().size();
				currentJrPrintNo++;
				if(dataSource !=null)
				{
					dataSource = null;
				}
				// A fresh master design is needed because fillObjectBand has added this heading's
				// bands to the current one.
				jasperDesign = JRXmlLoader.load(reportFileName);
				jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(reportName));
				JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
				JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign,locale,loginId);
				headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
				detailBand = (JRDesignBand)jasperDesign.getDetail();

			}
			// Every format is delivered under the same base name, ADMPReport.
			reportFileName = "ADMPReport";
			request.setAttribute("reportFileName",reportFileName);
			{
				// The format is chosen by substring of the lowercased reportType, checking pdf,
				// then html, then xlsx. Any other value is only logged and nothing is written. A
				// null reportType throws, and the catch below handles it.
				if (reportType.toLowerCase().indexOf("pdf") != -1)
				{
					// Clears any headers or buffered output before the PDF is streamed.
					response.reset();
					// Each exporter is given the per-login export file password.
					String password = PasswordUtil.getExportFilePassword(loginId);
					ReportExporter exporter = new ReportExporter(reportType, password);
					exporter.exportAsPdfWithHugeData (printNameList, reportFileName, response, locale, loginId);
				}
				else if (reportType.toLowerCase().indexOf("html") != -1)
				{
					String password = PasswordUtil.getExportFilePassword(loginId);
					ReportExporter exporter = new ReportExporter(reportType, password);
					reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : "+reportFileName);
					// A "print" type passes false as the final argument, and any other type passes
					// true.
					if((type != null) && (type.equals("print")))
					{
						exporter.exportAsHtmlWithHugeData (printNameList,reportFileName,response,request.getSession(),false);
					}
					else
					{
						exporter.exportAsHtmlWithHugeData (printNameList,reportFileName,response,request.getSession(),true);
					}
				}
				else if (reportType.toLowerCase().indexOf("xlsx") != -1)
				{
					HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
					String password = PasswordUtil.getExportFilePassword(loginId);
					ReportExporter exporter = new ReportExporter(reportType, password);
					exporter.exportAsXlsWithHugeData (printNameList, reportFileName, response, formatPatternMap, reportType);
				}
				else
				{
					reportLogger.log( Level.INFO, "Invalid Report Type");
				}
			}
			// Records the export only when export auditing is enabled, naming the file
			// "ADMPReport.<reportType>".
			if( PrivacyHandler.getInstance().isExportAuditEnabled() ) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_explorer", "admp.deleg.hdt_deleg.cre_role.action_name.ad_explorer", 6000, "-", Boolean.FALSE, (reportFileName + "." + reportType), reportType.toLowerCase(), "-", 1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(virtualizer != null)
			{
				// Runs even after a failure, releasing the virtualizer's swapped pages and the
				// swap file it owns.
				virtualizer.cleanup();
			}
		}
	}

	/*------------------------------------------------------------------------------------------------
	*Function name 		 : 	fillWindowsLapsDetailsIfPresent
	*Arguments		  	 :	resultData-json object to fill the windows laps details
	 * domainName - Domain name to which the object belongs to, loginId -Current user login id, 
	 * objectName - object name, includePwdDetails - to check whether to fetch password or not
	*Functionality	 	 :   to get the windows laps details of computer 
	**------------------------------------------------------------------------------------------------*/
	private void fillWindowsLapsDetailsIfPresent(JSONObject resultData,String domainName,Long loginId,String objectName, boolean includePwdDetails){
		// Runs Get-LapsADPassword remotely for the computer and copies the first result into
		// resultData under fixed attribute IDs. Failures are printed and leave resultData as it
		// was.
		try {
			String windowsLapsResult = "";
			// With no computer name nothing is queried, so isWindowsLapsPresent stays absent and
			// reads as false.
			if (objectName != null && !objectName.isEmpty()) {
				// The command is wrapped in an Invoke-Command script block on $session that
				// imports the LAPS module first. The names in neededValuesFromPowerShell are
				// passed along with it.
				PowerShellCommand powerShellCommand = new PowerShellCommand("Get-LapsADPassword");
				powerShellCommand.addParameter("Identity", objectName);
				powerShellCommand.addParameter("AsPlainText");
				String remotePowershellWrapper = "Invoke-Command -Session $session -ScriptBlock {ipmo LAPS;";
				remotePowershellWrapper += powerShellCommand.toString();
				remotePowershellWrapper += "};";
				ArrayList neededValuesFromPowerShell = new ArrayList();
				neededValuesFromPowerShell.add("Password");
				neededValuesFromPowerShell.add("ExpirationTimestamp");
				neededValuesFromPowerShell.add("PasswordUpdateTime");
				neededValuesFromPowerShell.add("Account");
				neededValuesFromPowerShell.add("Source");
				windowsLapsResult = ADHandler.executeRemoteCmd(domainName, loginId, remotePowershellWrapper, neededValuesFromPowerShell);
				// A null, empty or "[]" result means no Windows LAPS entry, and nothing is
				// written.
				if(windowsLapsResult != null && !windowsLapsResult.equals("") && !windowsLapsResult.equals("[]")){
					String lapsPwdValue = "";
					String lapsExpirationTime = "";
					String passwordUpdatedTime = "";
					Boolean isDSRMPassword=false;
					String accountName="";
					if(!windowsLapsResult.isEmpty()){
						JSONArray domainDetailsArray = new JSONArray(windowsLapsResult);
						// Only the first entry of the returned array is used.
						JSONObject lapsDetails = domainDetailsArray.optJSONObject(0);
						// An entry whose Source is LegacyLapsCleartextPassword leaves resultData
						// untouched. Any other source marks Windows LAPS present.
						if(!lapsDetails.optString("Source").equalsIgnoreCase("LegacyLapsCleartextPassword")){
							resultData.put("isWindowsLapsPresent", true);
							lapsPwdValue = lapsDetails.optString("Password", "");
							lapsExpirationTime = lapsDetails.optString("ExpirationTimestamp");
							passwordUpdatedTime = lapsDetails.optString("PasswordUpdateTime");
							accountName = lapsDetails.optString("Account");
							// An EncryptedDSRMPassword source stores the account under 3054 and
							// the password under 3050. Otherwise they go under 3055 and 3051. The
							// password is stored only when includePwdDetails is true, while expiry
							// (3052) and update time (3053) are stored in both cases.
							isDSRMPassword = lapsDetails.optString("Source").equalsIgnoreCase("EncryptedDSRMPassword");
							resultData.put("isDSRMPassword",isDSRMPassword);
							if(isDSRMPassword){
								resultData.put("3054",accountName);
								if(includePwdDetails){
									resultData.put("3050",lapsPwdValue);
								}
							}else{
								resultData.put("3055",accountName);
								if(includePwdDetails){
									resultData.put("3051",lapsPwdValue);
								}
							}
							resultData.put("3052",lapsExpirationTime);
							resultData.put("3053",passwordUpdatedTime);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to o365MemberOfList and o365MemberOfAttributes 
	 * Functionality: used to get data for o365 entitlemnts tab in the object properties page.
	 * ------------------------------------------------------------------------------------------------
	 */
	private void getM365EntitlementsData(ArrayList o365MemberOfList, ArrayList o365MemberOfAttributes,
			ArrayList mainHeading, Properties subHeading, Hashtable columnHash, String domainName, String guid,
			Long loginId, JSONObject resultData, boolean hasGAppsConfigured, boolean isLapsSettingsConfigured) {

		// Works only when the directory object has a linked cloud object ID. Without one, none of
		// the caller's lists or maps change.
		try {
			String o365ObjectId = O365CommandExecutor.getObjectId(domainName, guid,loginId);		
			if (o365ObjectId != null && o365ObjectId != "") {
				// Reads every membership row: the empty table properties leave startIndex at -1,
				// so no range is applied, and refresh is off.
				o365MemberOfList.addAll(getO365MemberOfTableData(o365ObjectId, new JSONObject(), false, false, domainName));
				// Columns, headings and values are added only when at least one membership row
				// exists.
				if (o365MemberOfList != null && o365MemberOfList.size() > 0) {
					// attribute ids left out of the entitlements table
					ArrayList skippedAttribList = new ArrayList<>(Arrays.asList(17001, 17004,
																17005, 17009, 17011,
																17017, 17350, 17017,
																17348, 17351,
																17352, 17353,
																17354, 17355,
																17356));
							// Columns are the o365User view attributes minus the skipped IDs, the
							// same list getObjectViewTabDetails uses for this table.
							o365MemberOfAttributes.addAll(getColumnList(skippedAttribList,"o365User"));

							// Headings of the m365Entitlements tab only. Their values, keyed by
							// attribute ID, are merged into the shared resultData, and the
							// headings, sub headings and column definitions are appended to the
							// caller's structures.
							ArrayList o365MainHeading = getMainHeadingData("o365User","m365Entitlements",hasGAppsConfigured,isLapsSettingsConfigured,false);
							Properties o365SubHeading = getSubHeadingData(o365MainHeading,"o365User",hasGAppsConfigured,isLapsSettingsConfigured,false);
							Hashtable O365Hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("o365User");		
							getObjectPropertiesFromDB(O365Hash, o365MainHeading, o365SubHeading , "o365User", o365ObjectId,resultData,domainName);				
							mainHeading.addAll(o365MainHeading);
					        subHeading.putAll(o365SubHeading);	        
					        columnHash.putAll(O365Hash);
					        
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to groupMemList and groupMemAttributes 
	 * Functionality: used to get data for group membership tab in the object properties page.
	 * ------------------------------------------------------------------------------------------------
	 */
	private void getGroupMembershipData(ArrayList groupMemList, ArrayList groupMemAttributes,Hashtable multipleValuesSids,Hashtable<String,ArrayList<ArrayList<String>>> groupkeyVsHierarchyValue,JSONObject tablePropsData,String guid,String domainName, Long loginId, ArrayList mainHeadingList) {
		// Starts with empty table properties when the caller has none for "groupMemberShip", so
		// the defaults inside fillGroupMemberShipData apply.
		JSONObject tableProp = new JSONObject();
		try {
			if(tablePropsData.has("groupMemberShip")){
				tableProp = (JSONObject) tablePropsData.get("groupMemberShip");
			}
			// The export flag makes fillGroupMemberShipData ignore paging and return every row.
			Properties prop = fillGroupMemberShipData(tableProp,guid,loginId,domainName,true);
			// The heading and rows are added only when rows exist. The column list below is filled
			// either way.
			if(prop.containsKey("list") && ((ArrayList)prop.get("list")).size() > 0){
				mainHeadingList.add("admp.common.attrib_disp_name.group_selection");
				groupMemList.addAll((ArrayList)prop.get("list"));
				multipleValuesSids.putAll((Hashtable)prop.get("multipleValuesSids"));
				groupkeyVsHierarchyValue.putAll((Hashtable)prop.get("keyVsHierarchyValue"));
			}
			// Columns are gathered from the view attribute Hashtable, so their order follows its
			// enumeration order rather than key order.
			Hashtable groupMemHash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("groupMemberShip");
			Enumeration e = groupMemHash.keys();
	        while(e.hasMoreElements()){
	          Integer key = (Integer)e.nextElement();
	          groupMemAttributes.addAll((ArrayList)groupMemHash.get(key));
	        }
	        //Adding Access Hierarchy attribute Value to the table
	        Properties accessHirarchyProp =new Properties();
	        // A synthetic column with ATTRIB_ID 1 for the access hierarchy, matching the width key
	        // 1 set in the export.
	        accessHirarchyProp.put("ATTRIB_ID",1);
	        accessHirarchyProp.put("ATTRIB_COLUMN_NAME","ACCESS_HIERARCHY");
	        accessHirarchyProp.put("ATTRIB_DISP_NAME","admp.adexplorer.fsm.heading.access_hierarchy");
	        groupMemAttributes.add(accessHirarchyProp);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to fsmPermissionList and fsmAttributes 
	 * Functionality: used to get data for ntfs permission tab in the object properties page.
	 * ------------------------------------------------------------------------------------------------
	 */
	private void getNTFSPermissionData(ArrayList fsmAttributes, ArrayList fsmPermissionList,Hashtable<String,ArrayList<String>> keyVsHierarchyValue,ArrayList mainHeadingList,JSONObject tablePropsData,String guid,String domainName,  AdventNetResourceBundle rb) {
		// Reads NTFS permission rows for the object and builds the matching column list for the
		// export's file-server section.
		JSONObject tableProp = new JSONObject();
		try {
			if(tablePropsData.has("permission")){
				tableProp = (JSONObject) tablePropsData.get("permission");
			}
			// Uses the admin login ID rather than the caller's, and the export flag, so the full
			// result is returned.
			Properties prop = ReportESUtil.getFolderReportResult(guid,domainName,CommonUtil.ADMIN_LOGIN_ID,rb,tableProp,true);
			// The heading, rows and hierarchy map are added only when the result has rows.
			if(prop.containsKey("list") && ((ArrayList)prop.get("list")).size() > 0){
				mainHeadingList.add("admp.mgmt.category.file_server_management");
				fsmPermissionList.addAll((ArrayList)prop.get("list"));
			if(prop.containsKey("keyVsHierarchyValue")){
				keyVsHierarchyValue.putAll((Hashtable)prop.get("keyVsHierarchyValue"));
				}
			}
			Hashtable fsmAttributeHash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("fileServerPermission");
			ArrayList list = new ArrayList();
	        Enumeration e = fsmAttributeHash.keys();
	        while(e.hasMoreElements()){
	          Integer key = (Integer)e.nextElement();
	          list.addAll((ArrayList)fsmAttributeHash.get(key));
	        }
	        // Drops unwanted attributes from the list in place. getAttributes then copies each
	        // definition, renaming the INPUT_DN column to PATH.
	        ReportAttributeHandler.skipFSMAttribLists(list);
			list = getAttributes(list,"INPUT_DN","PATH");
	        //Adding Access Hierarchy attribute Value to the table
	        Properties accessHirarchyProp =new Properties();
	        accessHirarchyProp.put("ATTRIB_ID",1);
	        accessHirarchyProp.put("ATTRIB_COLUMN_NAME","ACCESS_HIERARCHY");
	        accessHirarchyProp.put("ATTRIB_DISP_NAME","admp.adexplorer.fsm.heading.access_hierarchy");
	        list.add(accessHirarchyProp);
	        fsmAttributes.addAll(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to securityAclsList and securityAclsAttributes 
	 * Functionality: used to get data for security acls tab in the object properties page.
	 * ------------------------------------------------------------------------------------------------
	 */
	private void getSecurityAclsData(ArrayList securityAclsAttributes, ArrayList securityAclsList,Hashtable<String,ArrayList<String>> keyVsHierarchyValue,ArrayList mainHeadingList,JSONObject tablePropsData,String guid,String domainName,  AdventNetResourceBundle rb) {
		// Same shape as the NTFS section, for the object-permission ACL rows under the
		// "securityacls" table properties.
		JSONObject tableProp = new JSONObject();
		try {
			if(tablePropsData.has("securityacls")){
				tableProp = (JSONObject) tablePropsData.get("securityacls");
			}
			// Uses the admin login ID and the export flag, so the full result is returned.
			Properties prop = ReportESUtil.getSecurityACLsReportResult(guid,domainName,CommonUtil.ADMIN_LOGIN_ID,rb,tableProp,true);
			if(prop.containsKey("list") && ((ArrayList)prop.get("list")).size() > 0){
				mainHeadingList.add("admp.ad_explorer.view_props.common.heading.ad_object_permission");
				securityAclsList.addAll((ArrayList)prop.get("list"));
				if(prop.containsKey("keyVsHierarchyValue")){
					keyVsHierarchyValue.putAll((Hashtable)prop.get("keyVsHierarchyValue"));
					}
			}
			Hashtable securityAclsAttributeHash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("securityacls");
			ArrayList list = new ArrayList();
	        Enumeration e = securityAclsAttributeHash.keys();
	        while(e.hasMoreElements()){
	          Integer key = (Integer)e.nextElement();
	          list.addAll((ArrayList)securityAclsAttributeHash.get(key));
	        }
	        // Copies the definitions with INPUT_DN renamed to PATH. Unlike the NTFS list, nothing
	        // is skipped first.
	        list = getAttributes(list,"INPUT_DN","PATH");
	        //Adding Access Hierarchy attribute Value to the table
	        Properties accessHirarchyProp =new Properties();
	        accessHirarchyProp.put("ATTRIB_ID",1);
	        accessHirarchyProp.put("ATTRIB_COLUMN_NAME","ACCESS_HIERARCHY");
	        accessHirarchyProp.put("ATTRIB_DISP_NAME","admp.adexplorer.fsm.heading.access_hierarchy");
	        list.add(accessHirarchyProp);
	        securityAclsAttributes.addAll(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/*------------------------------------------------------------------------------------------------
	 * Return value : add values to objectOUsDetailsList and oUsAttributes 
	 * Functionality: used to get data for ou's tab in the object properties page.
	 *** ------------------------------------------------------------------------------------------------
	 */
	private void getOUObjectData(ArrayList objectOUsDetailsList, ArrayList<Properties> oUsAttributes, ArrayList mainHeading,
			String guid, String domainName, Long loginId, ADMPAuthObject authObject,boolean isExport,JSONObject tablePropsData) {
		// Builds the child-object section for OU-like objects, with four fixed columns and the
		// rows from getObjectOUsProp.
		JSONObject tableProp = new JSONObject() ;
		try {
			ArrayList<Integer> attribIds = new ArrayList<Integer>();	
			// Attribute IDs are fetched in this order: 8001, 8008, 8005, 8006.
			attribIds.add(8001);		
			attribIds.add(8008);		
			attribIds.add(8005);		
			attribIds.add(8006);		
			ArrayList attribList = ReportAttributeHandler.getInstance().getAttributeProps(attribIds);
			// move the last attribute to the second column
			attribList.add(1, attribList.get(attribIds.size()-1));
			attribList.remove(attribIds.size());	
			// Renames the NAME column to COMMON_NAME in copies, matching the plain-text
			// COMMON_NAME value that getOUObjectsDetails stores beside the NAME link object.
			attribList = getAttributes(attribList,"NAME","COMMON_NAME");
			if(tablePropsData.has("Objects")){
				tableProp = (JSONObject) tablePropsData.get("Objects");
			}
			// The export flag removes paging, so every child object is listed.
			Properties prop = getObjectOUsProp(tableProp, guid, domainName, loginId, authObject, isExport);

			// The heading and columns are added only when at least one child object was found.
			if (null != prop.get("list") && ((ArrayList) prop.get("list")).size() > 0) {
				objectOUsDetailsList.addAll((ArrayList) prop.get("list"));
				oUsAttributes.addAll(attribList);		        
				mainHeading.add("admp.ad_explorer.ou_objects.heading.details");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void getAcls(HttpServletRequest request,String tableName,String domainName,String guid,String nodeClicked){
		// Delegates with empty table properties, so ACE_TYPE ascending is used.
		getAcls(request, tableName, domainName, guid, nodeClicked, new JSONObject());
	}

	private void getM365Data(Hashtable columnHash, ArrayList categoryList, Properties subCategoryLists,
    		String domainName, String objectGuid, Long loginId, JSONObject resultData, boolean hasGAppsConfigured, boolean isLapsSettingsConfigured) {
    	// For a user with a linked cloud object, merges that object's values into the same
    	// resultData used for the directory object. It then appends its "o365" tab headings, sub
    	// headings and attribute columns to the caller's, so one pass renders both.
    	try {
    	String o365ObjectId = O365CommandExecutor.getObjectId(domainName, objectGuid,loginId);		
		if (o365ObjectId != null && o365ObjectId != "") {			
			ArrayList o365MainHeading = getMainHeadingData("o365User","o365",hasGAppsConfigured,isLapsSettingsConfigured,false);
			Properties o365SubHeading = getSubHeadingData(o365MainHeading,"o365User",hasGAppsConfigured,isLapsSettingsConfigured,false);
			Hashtable O365Hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("o365User");		
			getObjectPropertiesFromDB(O365Hash, categoryList, subCategoryLists, "o365User", o365ObjectId,resultData,domainName);
			categoryList.addAll(o365MainHeading);
	        subCategoryLists.putAll(o365SubHeading);	        
	        columnHash.putAll(O365Hash);
	        
		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	//below is used to get data during export operation 

	public  ArrayList getDataForExport(String mainHeadingValue,String subHeadingValue,Properties objectProp,Long loginId) {
		// Builds [label, value] rows for the general part of a native object's details. Any other
		// heading and sub heading pair returns an empty list. Missing or empty values show the
		// not-applicable text.
		String acc;
		int i =0;
		String val;
		ArrayList list = new ArrayList();
		ArrayList <String> row;
		// The bundle is chosen by login ID, not by request locale.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		if(mainHeadingValue.equalsIgnoreCase("admp.ad_explorer.view_props.common.heading.object_details") && subHeadingValue.equalsIgnoreCase("admp.ad_explorer.view_props.common.heading.general")) {
			row=new ArrayList();
			i=0;
 		   	Properties Object = (Properties)objectProp.get("Object");	
 		   	
 		 
			acc=(String)Object.get("FQDN");
 		  	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.fully_qualified_name"));
 		   	
 		   	if(acc != null && !acc.isEmpty()) {
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();i++;
 		   	// Expects the raw numeric whenCreated string and formats it through
 		   	// getDateFromFileTime. A non-numeric value throws, and the method fails.
 		   	acc=(String)Object.get("whenCreated");
 		   	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.object_created"));		   		
 		   	if(acc != null && !acc.isEmpty()) {   	
						acc = DateTimeUtil.getDateFromFileTime(Long.parseLong(acc),loginId);
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();i++;
 		   	acc=(String)Object.get("whenChanged");
 		   	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.object_modified"));		   		
 		    if(acc != null && !acc.isEmpty()) {
						acc = DateTimeUtil.getDateFromFileTime(Long.parseLong(acc),loginId);
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();i++;
 		   	// The objectClass entry is a list. The row shows its last element, so [top, container]
 		   	// shows "container".
 		   	acc=Object.get("objectClass").toString();
 		  	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.object_class"));
			if(acc != null && !acc.isEmpty()) {
				ArrayList arr=(ArrayList)Object.get("objectClass");
				val=(String)arr.get(arr.size()-1);
				row.add(val);
			} else {
				row.add(rb.getString("admp.common.text.not_applicable"));
			}
			list.add(row);row=new ArrayList();i++;
			acc=(String)Object.get("uSNCreated");
			row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.usn_created"));		   		
			if(acc != null && !acc.isEmpty()) {
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();i++;
 		   	acc=(String)Object.get("uSNChanged");
 		   	row.add(rb.getString("admp.ad_explorer.view_props.common.attrib_disp_name.usn_changed"));		   		
 		   	if(acc != null && !acc.isEmpty()) {
 		   		row.add(acc);
 		   	}else {
 		   		row.add(rb.getString("admp.common.text.not_applicable"));
 		   	}
 		   	list.add(row);row=new ArrayList();
		}
		return list;
	}

	/**
	 * Reloads live properties, formats the dates, rewrites groupType as groupScope, and caches the
	 * snapshot for this session. Unlike execute, it adds no guid entry, OU name or LAPS fields.
	 */
	public void setObjectPropertiesToCache(String objectClass, String domainName, Long loginId, String guidStr,HttpServletRequest request,String guid,String nodeClicked)  {
		reportLogger.log(Level.INFO,"The objectclass : "+objectClass+" - for the domain : "+domainName);
		
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale()); 
		Properties p = getObjectPropertiesFromAD(domainName, loginId, objectClass, guidStr);
		if(objectClass.equalsIgnoreCase("computer")) {
			Properties p1 = (Properties)p.get("General");
			ArrayList bitlokcerInfo = getBitlockerInfo((String)p1.get("name"), domainName);
			p.put("bitlockerDetails", bitlokcerInfo);
			// An empty BitLocker list means the status text from checkStatus is stored instead.
			if(bitlokcerInfo.size() == 0) { //No BitLocker Info available, Lets check the status to find out bitlocker
				p.put("status", checkStatus((String)p1.get("name"), domainName,rb));
			}
		}
		// The Object section is restored only when a date was present. Without one it stays
		// removed.
		Properties p1 = (Properties)p.remove("Object");
		if(p1 != null) {
			String dateCreated =  (String)p1.remove("whenCreated");
			if(dateCreated != null) {		
				p1.setProperty("whenCreated", DateTimeUtil.getDateFromFileTime(new Long(dateCreated),loginId));
				p.put("Object", p1);
			}
			String dateModified =  (String)p1.remove("whenChanged");
			if(dateModified != null) {			
				p1.setProperty("whenChanged", DateTimeUtil.getDateFromFileTime(new Long(dateModified),loginId));
				p.put("Object", p1);
			}
			if(objectClass.equalsIgnoreCase("group")) {
				Properties genProp =  (Properties)p.remove("General");
				if(genProp != null) {
					String groupScope = (String)genProp.remove("groupType");
					if(groupScope != null) {
						genProp.setProperty("groupScope", rb.getString(getGroupScope(groupScope)));
						p.put("General", genProp);
					}
				}
			}
			// The snapshot is cached only when the lookup returned an Object section. Otherwise
			// the previous snapshot for the session is kept.
			DomainInfoCache.getInstance().setObjectProperties(request.getSession().getId(),p);
		}
		
	}

	/**
	 * Builds display rows for an object's ACL entries in a session-scoped ADViewerUtil table,
	 * reads them back sorted, and publishes them both as the "list" request attribute and in
	 * DomainInfoCache for later exports.
	 */
	private void getAcls(HttpServletRequest request, String tableName, String domainName, String guid, String nodeClicked, JSONObject tablePropObj)
	{
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		String columnName = "ACE_TYPE";

		// Sort column and direction come from the table properties JSON, defaulting to ACE_TYPE
		// and "true". The direction is kept as a string.
		if (tablePropObj.has("columnName"))
		{
			columnName = (String) tablePropObj.get("columnName");
		}

		request.setAttribute("columnName", columnName);
		String ascending = "true";

		if (tablePropObj.has("ascending"))
		{
			ascending = tablePropObj.get("ascending").toString();
		}

		request.setAttribute("ascending", ascending);

		// Strips the braces, so "{abc}" becomes "abc" for the directory lookup. A null or empty
		// guid is passed on unchanged.
		if (guid != null && !guid.equalsIgnoreCase(""))
		{
			guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
		}

		// Columns stored for each ACL row. SESSION_ID keeps one session's rows apart from
		// another's in the shared table.
		String[] keyProps = new String[] { "DISTINGUISHED_NAME", "ACE_TYPE", "SECURITY_PRINCIPAL",
				"PERMISSION", "APPLIES_TO", "SESSION_ID" };
		ArrayList list = new ArrayList();
		String sessionID = request.getSession().getId();

		// Reuses the stored rows only when the session ID is the same String reference recorded in
		// sessionID1 by the last rebuild.
		if (sessionID == sessionID1) // same session as the last load: reuse the stored ACLs
		{
			list = ADViewerUtil.getACLS(tableName, "DISTINGUISHED_NAME", nodeClicked, keyProps,
					columnName, ascending, sessionID);
		}

		// Rebuilds when the session differs or the stored read returned null or no rows.
		if (sessionID != sessionID1 || list == null || list.size() <= 0)
		{
			// Called with this session's ID before fresh rows are added.
			ADViewerUtil.cleanUp(sessionID);
			Properties p = null;
			ArrayList aclsList = null;

			// The table name selects the source: directory ACLs or mailbox rights.
			if (tableName.equalsIgnoreCase("ADSMADExplorerACLs"))
			{
				p = getACLsFromAD(domainName, loginId, guid);
				aclsList = (ArrayList) p.get("acls");
			}
			else if (tableName.equalsIgnoreCase("ADSMMailBoxACLs"))
			{
				aclsList = getMailBoxACLsFromAD(domainName, loginId, nodeClicked);
			}

			if (!aclsList.isEmpty())
			{
				for (int i = 0; i < aclsList.size(); i++)
				{
					Properties props = (Properties) aclsList.get(i);

					if (props != null && !props.isEmpty())
					{
						Properties values = new Properties();

						values.put("SESSION_ID", session.getId());
						values.put("DISTINGUISHED_NAME", nodeClicked);
						// aceType, the permission entries and appliesTo are bundle keys,
						// translated into the request locale as each row is built.
						values.put("ACE_TYPE", rb.getString((String) props.get("aceType")));
						values.put("SECURITY_PRINCIPAL", props.get("trustee"));

						Object object = props.get("permission");

						// A permission is either a list of keys, joined with ", ", or a single
						// key.
						if (object instanceof List)
						{
							ArrayList permList = (ArrayList) object;
							StringBuffer permissionsBuffer = new StringBuffer();

							for (int j = 0; j < permList.size(); j++)
							{
								if (j > 0)
								{
									permissionsBuffer.append(", ");
								}

								String temp = (String) permList.get(j);
								String objectTypeStr = (String) props.get("objectTypeStr");

								// When objectTypeStr is set, an empty key is replaced by
								// objectTypeStr itself, and each key's bundle text is formatted
								// with objectTypeStr as argument {0}.
								if (objectTypeStr != null)
								{
									if (temp.equalsIgnoreCase(""))
									{
										temp = objectTypeStr;
									}

									temp = MessageFormat.format(rb.getString(temp), objectTypeStr);
								}
								else
								{
									temp = rb.getString(temp);
								}

								temp = temp.trim();

								if (temp.startsWith(" "))
								{
									temp = temp.substring(1, temp.length());
								}

								permissionsBuffer.append(temp);
							}

							values.put("PERMISSION", permissionsBuffer.toString());
						}
						else if (object instanceof String)
						{
							String permString = (String) object;
							values.put("PERMISSION", rb.getString(permString));
						}
						else
						{
							reportLogger.log(Level.INFO,"Not matched with any java objects listed above");
						}

						// When appliesToObject is "true", the appliesTo value is capitalized, so
						// "user" becomes "User", and inserted into the appliesTo_user_objects
						// text. Otherwise appliesTo is translated as a key.
						if (props.get("appliesToObject") != null && ((String) props.get("appliesToObject")).equalsIgnoreCase("true"))
						{
							String str = (String) props.get("appliesTo");
							String capsWord = str.substring(0, 1).toUpperCase() + str.substring(1);
							values.put("APPLIES_TO", MessageFormat.format(rb.getString("admp.common.permissions.appliesTo_user_objects"), capsWord));
						}
						else
						{
							values.put("APPLIES_TO", rb.getString((String) props.get("appliesTo")));
						}
						
						// Stores the row in the session-scoped table named by tableName.
						ADViewerUtil.addACLS(tableName, keyProps, values);
					}
				}
			}

			// Reads the rows back filtered by DN, sorted by the chosen column and direction.
			list = ADViewerUtil.getACLS(tableName, "DISTINGUISHED_NAME", nodeClicked, keyProps, columnName, ascending, sessionID);
			// Records this session as the owner of the stored rows for the reuse check on the next
			// call.
			sessionID1 = request.getSession().getId();
		}

		// Cached under the session ID, where exportADExplorerData looks for the security section.
		DomainInfoCache.getInstance().setObjectACLs(request.getSession().getId(), list);
		request.setAttribute("list", list);
	}

	/**
	 * Builds the JSP tab strip: properties and security always, plus mailbox rights at index 2
	 * when the DN belongs to a mailbox user. Each tab carries the object's identifiers.
	 */
	private void fillTabProperties(HttpServletRequest request, String guid, String nodeClicked, String objectName)
	{
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String objectClass = request.getParameter("objectClass");
		String domainName = request.getParameter("domainName");
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

		// Same domain fallback as execute, because this method re-reads the parameters itself.
		if (domainName == null)
		{
			Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
			domainName = selectedDomain.getProperty("DOMAIN_NAME");
		}

		reportLogger.log(Level.INFO,"********StartfillTabProperties*********");
		ArrayList tabDisplayNames = new ArrayList();
		tabDisplayNames.add(0, rb.getString("admp.ad_explorer.view_props.heading.properties")); //NO I18N
		tabDisplayNames.add(1, rb.getString("admp.ad_explorer.view_props.heading.security")); //NO I18N

		ArrayList tabDisplayIds = new ArrayList();

		tabDisplayIds.add(0, "properties");
		tabDisplayIds.add(1, "acls");

		ArrayList tabImages = new ArrayList();

		tabImages.add(0, "/images/properties_icon.gif");
		tabImages.add(1, "/images/security_icon.gif");

		ArrayList objectList = null;

		// Each mailbox user whose DN matches nodeClicked, ignoring case, inserts the mailbox
		// rights tab at position 2.
		objectList = ExchangeHandler.getMailBoxUsers(null, domainName, -1, -1);
		if (objectList != null)
		{
			for (int i = 0; i < objectList.size(); i++)
			{
				Properties object = (Properties) objectList.get(i);
				String dn = object.getProperty("DISTINGUISHED_NAME");
				if (dn.equalsIgnoreCase(nodeClicked))
				{
					tabDisplayNames.add(2, rb.getString("admp.ad_explorer.view_props.heading.mailbox_rights"));
					tabDisplayIds.add(2, "mailboxRights");
					tabImages.add(2, "/images/security_icon.gif");
				}
			}
		}

		ArrayList<Properties> tabList = new ArrayList<Properties>();

		for (int i = 0; i < tabDisplayNames.size(); i++)
		{
			Properties p = new Properties();

			p.setProperty("displayName", (String) tabDisplayNames.get(i));
			p.setProperty("domainName", domainName);

			if (nodeClicked != null)
			{
				p.setProperty("nodeClicked", nodeClicked);
			}

			p.setProperty("guid", guid);

			// A quoted parameter string for the view, for example "'guid={abc}&objectClass=user'".
			String actionLink = "'guid=" + guid + "&objectClass=" + objectClass + "'";

			if (objectClass != null)
			{
				p.setProperty("objectClass", objectClass);
			}

			if (objectName != null)
			{
				p.setProperty("objectName", objectName);
			}

			p.setProperty("actionLink", actionLink);
			p.setProperty("displayID", (String) tabDisplayIds.get(i));
			p.setProperty("image", (String) tabImages.get(i));
			tabList.add(p);
		}

		request.setAttribute("objectTabList", tabList);
	}

	/**
	 * Maps the numeric group type to a group-scope bundle key by testing bits 2, 4 and 8 in that
	 * order, so the first set bit wins. A value of -2147483646, which has bits 31 and 1 set, gives
	 * the global key. Non-numeric input or none of those bits returns null.
	 */
	private String getGroupScope(String scope)
	{
		String groupScope = null;

		try
		{
			int bitops = Integer.parseInt(scope);

			if ((bitops & 2) == 2)
			{
				groupScope = "admp.common.group_scopes.global";
			}
			else if ((bitops & 4) == 4)
			{
				groupScope = "admp.common.group_scopes.domain_local";
			}
			else if ((bitops & 8) == 8)
			{
				groupScope = "admp.common.group_scopes.universal";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return groupScope;
	}

	private Properties getACLsFromAD(String domainName, Long loginId, String guid)
	{
		// Returns an empty Properties when the directory call fails, so callers get null for
		// "acls".
		Properties p = new Properties();

		try
		{
			p = ADHandler.getACLs(domainName, loginId, guid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return p;
	}

	private ArrayList getMailBoxACLsFromAD(String domainName, Long loginId, String distinguishedName)
	{
		// Returns an empty list when the directory call fails.
		ArrayList list = new ArrayList();

		try
		{
			list = ADHandler.getMailBoxRights(domainName, loginId, distinguishedName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return list;
	}

	private Properties getObjectPropertiesFromAD(String domainName, Long loginId, String objectClass, String guid)
	{
		// Picks the class-specific directory fetch, matching the class name ignoring case. Any
		// class not listed uses the generic getObject. On failure the empty Properties is
		// returned.
		Properties p = new Properties();

		try
		{
			if (objectClass.equalsIgnoreCase("user"))
			{
				p = ADHandler.getUserObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("group"))
			{
				p = ADHandler.getGroupObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("computer"))
			{
				p = ADHandler.getComputerObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("organizationalUnit"))
			{
				p = ADHandler.getOUObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("contact"))
			{
				p = ADHandler.getContactObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("volume"))
			{
				p = ADHandler.getSharedFolderObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("printQueue"))
			{
				p = ADHandler.getPrinterObject(domainName, loginId, guid);
			}
			else if (objectClass.equalsIgnoreCase("domainDNS"))
			{
				p = ADHandler.getDomainDNSObject(domainName, loginId, guid);
			}
			else
			{
				p = ADHandler.getObject(domainName, loginId, guid);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return p;
	}

	public static String checkStatus(String computerName, String domainName, AdventNetResourceBundle rb)
    {	
        try
        {
            // Looks up the computer's row by name and domain. It returns "-" when no row exists or
            // on error, the translated BITLOCKER_STATUS key when it is set, and the translated
            // Disabled text when that column is null.
            Criteria criteria=new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "COMPUTER_NAME"),computerName, 0);
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0));
            DataObject datobject = CommonUtil.getPersistence().get("ADSMComputerGeneralDetails", criteria);
            Iterator iterator = datobject.getRows("ADSMComputerGeneralDetails");
            if( !iterator.hasNext()){
    			return "-";
    		}
    		Row r = (Row)iterator.next();
    		if(r.get("BITLOCKER_STATUS") != null ){
    			return rb.getString((String)r.get("BITLOCKER_STATUS"));
    		}
    		return rb.getString("admp.reports.user.customized_column_values.Disabled");
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return "-";
    }

	public static ArrayList getBitlockerInfo(String computerName, String domainName)
	{
		// Each matching row becomes name (taken from its DN), reoveryGuid and recoverPassword,
		// with "-" for null columns. The query filters on computer name, domain and an IS_DELETED
		// condition. Failures leave the list empty.
		ArrayList bitlokcerInfo = new ArrayList();
		try{
			Criteria criteria=new Criteria(Column.getColumn("ADSMBitlockerGeneralDetails", "COMPUTER_NAME"),computerName, 0);
			criteria=criteria.and(new Criteria(Column.getColumn("ADSMBitlockerGeneralDetails", "DOMAIN_NAME"), domainName, 0));
			criteria=criteria.and(new Criteria(Column.getColumn("ADSMBitlockerGeneralDetails", "IS_DELETED"),1, 0));

			DataObject datobject = CommonUtil.getPersistence().get("ADSMBitlockerGeneralDetails", criteria);
			Iterator iterator = datobject.getRows("ADSMBitlockerGeneralDetails");
			while(iterator.hasNext())
			{
					Properties p1 = new Properties();
					Row r = (Row)iterator.next();
				
					
					p1.setProperty("name", r.get("DISTINGUISHED_NAME") != null? StrUtil.getNameFromDN((String)r.get("DISTINGUISHED_NAME")) : "-");
					p1.setProperty("reoveryGuid", r.get("RECOVERY_GUID") != null ? (String)r.get("RECOVERY_GUID") : "-");
					p1.setProperty("recoverPassword", r.get("RECOVERY_PASSWORD") != null ? (String)r.get("RECOVERY_PASSWORD") : "-");
					bitlokcerInfo.add(p1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bitlokcerInfo;
	}

	public ArrayList getSubreportDetails(){
		// A single descriptor naming SubReportDesign.xml. The export reuses and overwrites this
		// one object for every sub heading.
		ArrayList propList = new ArrayList();
		Properties prop=new Properties();
		prop.put("SUBREPORT_ID", "1");
		prop.put("NAME", "NTFS");
		prop.put("FILE_NAME", "SubReportDesign.xml");
		prop.put("HEADING", "Test");
		propList.add(prop);
		
		return propList;	
	}

	public ArrayList getSubReportAttributes(String subReportId){
		// Only IDs "1" and "2" are mapped, and both resolve to attributes 10162 and 10163, the two
		// columns used for ordinary export sections.
		Integer[] subAttrs1={10162,10163};
		Integer[] subAttrs2={10162,10163};
		
		Hashtable attrs=new Hashtable();
		attrs.put("1", subAttrs1);
		attrs.put("2", subAttrs2);
		
		ArrayList<Properties> attributePropsList=new ArrayList<Properties>();
		Integer attrIds[]=(Integer[])attrs.get(subReportId);
		
		for(Integer  attrId:attrIds){
			Properties props=ReportAttributeHandler.getInstance().getAttributeProps(attrId);
			attributePropsList.add(props);
		}
		
		return attributePropsList;	
	}	

	public ArrayList getSecurityAttributes(){
		// The four ACL columns, whose IDs match the securityDetails widths set in the export.
		Integer[] subAttrs1={11161,11162,11163,11164};
		ArrayList<Properties> attributePropsList=new ArrayList<Properties>();
				
		for(Integer  attrId:subAttrs1){
			Properties props=ReportAttributeHandler.getInstance().getAttributeProps(attrId);
			attributePropsList.add(props);
		}
		
		return attributePropsList;	
	}

	public ArrayList getAttributes(ArrayList attributePropsList,String columnName,String replaceColValue){
		
		
		// Copies every definition, so renaming one column never changes the caller's list or
		// shared attribute definitions. With columnName INPUT_DN and replaceColValue PATH, only
		// the copies whose ATTRIB_COLUMN_NAME was INPUT_DN change.
		ArrayList list=new ArrayList();
		
		for(int i=0;i<attributePropsList.size();i++)
		{
			Properties attributeProp=(Properties)attributePropsList.get(i);
			Properties prop=new Properties();			
		
			prop.putAll(attributeProp);
			if(columnName.equals(attributeProp.get("ATTRIB_COLUMN_NAME")))
			{
				prop.put("ATTRIB_COLUMN_NAME",replaceColValue);
			}
			list.add(prop);
		}
		
		return list;	
		
	}

	public ArrayList getMainHeadingData(String objectClass, String tabId, boolean hasGAppsConfigured, boolean isLapsSettingsConfigured, boolean isWindowsLapsPresent)
	{
		// Returns the distinct MAIN_HEADING keys for a class, optionally limited to one tab, in
		// UNIQUE_ID order. Failures return what was collected so far, possibly nothing.
		ArrayList<String> mainHeading = new ArrayList<>();
		try
		{
		
			// Retrieve hierarchial structure
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPADExplorerObjectsViewData"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "MAIN_HEADING"));
			Criteria criteria= new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "OBJECT_CLASS"), objectClass, 0);	
			
			// For users without Google Apps configured, an extra CATEGORY_ID criterion on 53 is
			// added. The class name is compared ignoring case.
			if(objectClass.equalsIgnoreCase("User") && !hasGAppsConfigured)
			{
				criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 53, 1));
			}
			
			// For computers, CATEGORY_ID criteria on both 83 and 84 are added when LAPS settings
			// are off. With the settings on, only 83 is added when Windows LAPS is present, and
			// only 84 otherwise.
			if(objectClass.equalsIgnoreCase("Computer"))
			{
				if (!isLapsSettingsConfigured)
					{
						criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 83, 1));
						criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 84, 1));
					}
				else
					{	
						if(isWindowsLapsPresent)
						{
							criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 83, 1));
						}
						else
						{
							criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 84, 1));
						}
					}
			}
				
			// A null tabId leaves headings from every tab, which is how the export asks for
			// everything.
			if(tabId != null)
				criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "TAB_ID"), tabId, 0));
			query.setCriteria(criteria);
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "UNIQUE_ID"), true);
			query.addSortColumn(sortcolumn);
			query.setDistinct(true);
			
			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			if (!dataObj.isEmpty()) {
				String row;
				Iterator it = dataObj.get("ADMPADExplorerObjectsViewData", "MAIN_HEADING");
				
				// Keeps the first occurrence of each heading. Rows (1,A), (2,B), (3,A) give [A,
				// B].
				while (it.hasNext()) {
				 row = (String) it.next();
				 if(!(mainHeading.contains(row)))
				 {
					 mainHeading.add(row);
				 }
			}
		}
			reportLogger.log(Level.INFO,"rbvalue: " + mainHeading);
		
		
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
		}		
		return mainHeading;
	}

	public Properties getSubHeadingData(ArrayList mainHeading, String objectClass, boolean hasGAppsConfigured, boolean isLapsSettingsConfigured, Boolean isWindowsLapsPresent)
	{
		// Returns a Properties mapping each main heading to its list of {CATEGORY_ID,
		// CATEGORY_NAME}, in UNIQUE_ID order. If the query finds nothing, the map is empty and
		// lookups return null.
		Properties subHeading = new Properties();
		try
		{
			// Retrieve hierarchial structure
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPADExplorerObjectsViewData"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "SUB_HEADING"));
			query.addSelectColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "MAIN_HEADING"));
						
			Criteria criteria= new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "OBJECT_CLASS"), objectClass, 0);
			if(objectClass.equalsIgnoreCase("User") && !hasGAppsConfigured)
			{
				criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 53, 1));
			}
			// For computers, 83 is added only when LAPS settings are off, and 84 whenever Windows
			// LAPS is absent. This differs from the pairing used by getMainHeadingData.
			if(objectClass.equalsIgnoreCase("Computer"))
			{
				if (!isLapsSettingsConfigured)
				{
					criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 83, 1));			
				}
				
				if(!isWindowsLapsPresent)
				{
					criteria=criteria.and(new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "CATEGORY_ID"), 84, 1));					
				}
			}
				
			query.setCriteria(criteria);
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADMPADExplorerObjectsViewData", "UNIQUE_ID"), true);
			query.addSortColumn(sortcolumn);
			query.setDistinct(true);
								
			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			if (!dataObj.isEmpty())
			{
				for (int i=0;i<mainHeading.size();i++)
				{
					ArrayList<Properties> list = new ArrayList<Properties>();
					Row row;
					// Rows are filtered in memory from the one query result, once per main
					// heading.
					criteria= new Criteria(Column.getColumn("ADMPADExplorerObjectsViewData", "MAIN_HEADING"), mainHeading.get(i), 0);
					Iterator it = dataObj.getRows("ADMPADExplorerObjectsViewData", criteria);

					while (it.hasNext())
					{
						row = (Row) it.next();

						Properties prop = new Properties();
						prop.put("CATEGORY_ID", row.get("CATEGORY_ID"));
						prop.put("CATEGORY_NAME", row.get("SUB_HEADING"));
						list.add(prop);
					}
					subHeading.put(mainHeading.get(i), list);
				}
			}
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
		}		
		return subHeading;
	}

	/*
	 * Builds the table properties for the object view tabs (ACLs, objects,
	 * permissions, M365, security ACLs and group membership) and sends them as JSON.
	 */
	public void getObjectViewTabDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Builds the column layout, sort and paging defaults for the requested tab, or for every
		// tab when isResetTableLayout is true. It then adds the tab strip and writes the result as
		// JSON. An unauthorized call gets only isAuthorized false.
		JSONObject responseObj = new JSONObject();
		String isEntitlementStr = request.getParameter("isEntitlement");
		Boolean isEntitlement = false;
		if (isEntitlementStr != null) {
			isEntitlement = Boolean.parseBoolean(isEntitlementStr);
		}
		// Entitlement requests need the entitlements tab right, and all other requests need the
		// explorer right.
		if ((isEntitlement && !ClientAuthorizationUtil.isAuthorized(request, ADExplorerConstants.ENTITILEMENTS_TAB_ACTION_ID))
				|| (!isEntitlement && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_EXPLORER_ACTION_ID))) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}

		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = ((ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT"));
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			String selectedObjectTab = request.getParameter("selectedObjectTab");
			String domainName = request.getParameter("domainName");
			String isResetTableLayoutStr = request.getParameter("isResetTableLayout");
			String objectClass = request.getParameter("objectClass");
			String guid = request.getParameter("guid");
			String nodeClicked = request.getParameter("nodeClicked");
			// A missing isResetTableLayout parameter parses as false.
			Boolean isResetTableLayout = Boolean.parseBoolean(isResetTableLayoutStr);
			String sortColumnName = "";
			// -1 marks "no generation". fillTabProperties skips the generated-time lookup for -1.
			Long ntfsCompletedGenId = -1L;
			Long grpMembershipCompletedGenId = -1L;
			Long securityAclsCompletedGenId = -1L;
			boolean ascending = true;
			Properties tablePropsData = new Properties();
			Properties tableProps = null;

			ArrayList<Properties> colsList = null;
			boolean hasM365Obj = false;
			boolean hasEntitleMentTab = false;
			// hasM365Obj depends only on whether a linked cloud object ID exists for a user.
			if (objectClass.equalsIgnoreCase("user")) {
				String o365ObjectId = O365CommandExecutor.getObjectId(domainName, guid, loginId);
				if (o365ObjectId != null && o365ObjectId != "") {
					hasM365Obj = true;
				}
			}
			if (selectedObjectTab.equalsIgnoreCase("acls") || isResetTableLayout) {
				sortColumnName = "ACE_TYPE";
				String[] sortColumns = new String[] { "ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO" };
				// Column widths in percent that add up to 100.
				String[] colWidth = new String[] { "10", "25", "40", "25" };
				String[] sortDisplayColumns = new String[] { "admp.ad_explorer.view_security.attrib_disp_name.type",
						"admp.ad_explorer.view_security.attrib_disp_name.security_principal",
						"admp.ad_explorer.view_security.attrib_disp_name.permission",
						"admp.ad_explorer.view_security.attrib_disp_name.applies_to" };
				colsList = new ArrayList<>();
				for (int i = 0; i < sortColumns.length; i++) {
					Properties colProp = new Properties();
					colProp.put("IS_SORT", Boolean.valueOf(true));
					colProp.put("columnName", sortColumns[i]);
					colProp.put("colWidth", colWidth[i] + "%");
					colProp.put("columnDispName", sortDisplayColumns[i]);
					colsList.add(colProp);
				}
				tableProps = new Properties();
				tableProps.put("columnName", sortColumnName);
				tableProps.put("ascending", ascending);
				tableProps.put("colsList", colsList);
				tablePropsData.put("acls", tableProps);
			}
			// Only NAME is sortable, and it is also the link that opens the child object.
			if (selectedObjectTab.equalsIgnoreCase("Objects") || isResetTableLayout) {
				sortColumnName = "NAME";
				String[] sortColumns = new String[] { "NAME", "DESCRIPTION", "WHEN_CREATED", "WHEN_CHANGED" };
				String[] sortDisplayColumns = new String[] { "admp.popup.common.header.name",
						"admp.ad_explorer.view_props.common.attrib_disp_name.desc",
						"admp.common.attrib_disp_name.when_created", "admp.common.attrib_disp_name.when_changed" };
				colsList = new ArrayList<>();
				for (int i = 0; i < sortColumns.length; i++) {
					Properties colProp = new Properties();
					colProp.put("IS_SORT", Boolean.valueOf(sortColumns[i].equals("NAME")));
					colProp.put("columnName", sortColumns[i]);
					if (sortColumns[i].equals("NAME"))
						colProp.put("isActionLink", Boolean.valueOf(true));
					colProp.put("columnDispName", sortDisplayColumns[i]);
					colsList.add(colProp);
				}
				tableProps = new Properties();
				tableProps.put("searchText", "");
				tableProps.put("isNavigate", Boolean.valueOf(false));
				tableProps.put("objectId", Integer.valueOf(0));
				tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
						"ADExplorerObjectTabView"));
				tableProps.put("columnName", sortColumnName);
				tableProps.put("ascending", Boolean.valueOf(ascending));
				tableProps.put("colsList", colsList);
				tablePropsData.put("Objects", tableProps);
			}
			// Entitlement tables require a user (matched case-sensitively) or a group (matched
			// ignoring case), the license, and the entitlements right on this exact object. Each
			// table below adds its own per-tab right.
			if ((objectClass.equals("user") || objectClass.equalsIgnoreCase("group")) && ACCUtil.isACCLicensed()
					&& HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
							ADExplorerConstants.ENTITILEMENTS_TAB_ACTION_ID, authObject, false)) {
				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
						ADExplorerConstants.NTFS_ENTITILEMENT_TAB_ACTION_ID, authObject, false) && (
						selectedObjectTab.equalsIgnoreCase("permission") || isResetTableLayout)) {
					sortColumnName = "PATH";
					Hashtable hash = ReportAttributeHandler.getInstance()
							.getADExplorerViewAttributes("fileServerPermission");
					ArrayList colList = new ArrayList();
					Enumeration e = hash.keys();
					while (e.hasMoreElements()) {
						Integer key = (Integer) e.nextElement();
						colList.addAll((ArrayList) hash.get(key));
					}
					ReportAttributeHandler.skipFSMAttribLists(colList);

					// The two calls differ only in their final argument. The first result becomes
					// generationId and drives showTableData; the second drives isReportRunning. A
					// result of -1 turns the matching flag off.
					ntfsCompletedGenId = ReportHandler.getRecentlyGeneratedId(ReportsUtil.PERMISSION_FOR_FOLDER_REPORT_ID,
							CommonUtil.ADMIN_LOGIN_ID, domainName, ReportHandler.ADEXPLORER_OBJECT_GENERATION, 1L);
					Long runningGenId = ReportHandler.getRecentlyGeneratedId(
							ReportsUtil.PERMISSION_FOR_FOLDER_REPORT_ID, CommonUtil.ADMIN_LOGIN_ID, domainName,
							ReportHandler.ADEXPLORER_OBJECT_GENERATION, 0L);
					tableProps = new Properties();
					boolean showTableData = true;
					boolean isReportRunning = true;
					if (ntfsCompletedGenId.longValue() == -1L)
						showTableData = false;
					if (runningGenId.longValue() == -1L)
						isReportRunning = false;
					tableProps.put("showTableData", Boolean.valueOf(showTableData));
					tableProps.put("isReportRunning", Boolean.valueOf(isReportRunning));
					tableProps.put("generationId", ntfsCompletedGenId);
					tableProps.put("runningGenerationId", runningGenId);
					colsList = new ArrayList<>();
					Properties colProp = null;
					for (int i = 0; i < colList.size(); i++) {
						Properties columnProp = (Properties) colList.get(i);
						colProp = new Properties();
						boolean isSort = ((Boolean) columnProp.get("IS_SORT")).booleanValue();
						String columnName = columnProp.get("ATTRIB_COLUMN_NAME").toString();
						// The INPUT_DN attribute is presented as a sortable PATH column.
						if (columnName.equals("INPUT_DN")) {
							columnName = "PATH";
							isSort = true;
						}
						colProp.put("IS_SORT", Boolean.valueOf(isSort));
						colProp.put("columnName", columnName);
						colProp.put("SHOW_SEARCH", columnProp.get("SHOW_SEARCH"));
						colProp.put("columnDispName", columnProp.get("ATTRIB_DISP_NAME").toString());
						colsList.add(colProp);
					}
					// A synthetic access hierarchy column, not sortable, is appended last.
					colProp = new Properties();
					colProp.put("IS_SORT", Boolean.valueOf(false));
					colProp.put("columnName", "ACCESS_HIERARCHY");
					colProp.put("ACCESS_HIERARCHY_COL", Boolean.valueOf(true));
					colProp.put("columnDispName", "admp.adexplorer.fsm.heading.access_hierarchy");
					colsList.add(colProp);

					tableProps.put("searchProp", new Properties());
					tableProps.put("isNavigate", Boolean.valueOf(false));
					tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
							"ADExplorerObjectTabView"));
					tableProps.put("columnName", sortColumnName);
					tableProps.put("ascending", Boolean.valueOf(ascending));
					tableProps.put("colsList", colsList);
					tableProps.put("scrollProps", new Properties());
					tablePropsData.put("permission", tableProps);
					hasEntitleMentTab = true;
				}
				if (hasM365Obj && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
						ADExplorerConstants.M365_ENTITILEMENT_TAB_ACTION_ID, authObject, false) && (
						selectedObjectTab.equalsIgnoreCase("m365Entitlements") || isResetTableLayout)) {
					// Only the group display name column is sortable, and this table pages with
					// isNavigate set to true.
					sortColumnName = "GROUP_DISPLAY_NAME";
					ArrayList skippedAttribList = new ArrayList<>(
							Arrays.asList(new Integer[] { Integer.valueOf(17001), Integer.valueOf(17004),
									Integer.valueOf(17005), Integer.valueOf(17009), Integer.valueOf(17011),
									Integer.valueOf(17017), Integer.valueOf(17350), Integer.valueOf(17017),
									Integer.valueOf(17348), Integer.valueOf(17351), Integer.valueOf(17352),
									Integer.valueOf(17353), Integer.valueOf(17354), Integer.valueOf(17355),
									Integer.valueOf(17356) }));
					ArrayList colList = getColumnList(skippedAttribList, "o365User");
					colsList = new ArrayList<>();
					for (int i = 0; i < colList.size(); i++) {
						Properties columnProp = (Properties) colList.get(i);
						Properties colProp = new Properties();
						String columnName = columnProp.get("ATTRIB_COLUMN_NAME").toString();
						colProp.put("IS_SORT", Boolean.valueOf(columnName.equalsIgnoreCase("GROUP_DISPLAY_NAME")));
						colProp.put("columnName", columnName);
						colProp.put("columnDispName", columnProp.get("ATTRIB_DISP_NAME").toString());
						colsList.add(colProp);
					}
					tableProps = new Properties();
					tableProps.put("searchProp", new Properties());
					tableProps.put("searchText", "");
					tableProps.put("isNavigate", Boolean.valueOf(true));
					tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
							"ADExplorerObjectTabView"));
					tableProps.put("columnName", sortColumnName);
					tableProps.put("ascending", Boolean.valueOf(true));
					tableProps.put("colsList", colsList);
					tablePropsData.put("m365Entitlements", tableProps);
					hasEntitleMentTab = true;
				}
				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
						ADExplorerConstants.AD_SECURITY_ENTITILEMENT_TAB_ACTION_ID, authObject, false) && (
						selectedObjectTab.equalsIgnoreCase("securityacls") || isResetTableLayout)) {
					sortColumnName = "NAME";
					Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("securityacls");
					ArrayList colList = new ArrayList();
					Enumeration e = hash.keys();
					while (e.hasMoreElements()) {
						Integer key = (Integer) e.nextElement();
						colList.addAll((ArrayList) hash.get(key));
					}
					securityAclsCompletedGenId = ReportHandler.getRecentlyGeneratedId(
							ReportsUtil.AD_OBJECTS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID, CommonUtil.ADMIN_LOGIN_ID,
							domainName, ReportHandler.ADEXPLORER_OBJECT_GENERATION, 1L);
					Long runningGenId = ReportHandler.getRecentlyGeneratedId(
							ReportsUtil.AD_OBJECTS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID, CommonUtil.ADMIN_LOGIN_ID,
							domainName, ReportHandler.ADEXPLORER_OBJECT_GENERATION, 0L);
					tableProps = new Properties();
					boolean showTableData = true;
					boolean isReportRunning = true;
					if (securityAclsCompletedGenId.longValue() == -1L)
						showTableData = false;
					if (runningGenId.longValue() == -1L)
						isReportRunning = false;
					tableProps.put("showTableData", Boolean.valueOf(showTableData));
					tableProps.put("isReportRunning", Boolean.valueOf(isReportRunning));
					tableProps.put("generationId", securityAclsCompletedGenId);
					tableProps.put("runningGenerationId", runningGenId);
					colsList = new ArrayList<>();
					Properties colProp = null;
					for (int i = 0; i < colList.size(); i++) {
						Properties columnProp = (Properties) colList.get(i);
						colProp = new Properties();
						boolean isSort = ((Boolean) columnProp.get("IS_SORT")).booleanValue();
						String columnName = columnProp.get("ATTRIB_COLUMN_NAME").toString();
						colProp.put("IS_SORT", Boolean.valueOf(isSort));
						colProp.put("columnName", columnName);
						colProp.put("SHOW_SEARCH", columnProp.get("SHOW_SEARCH"));
						colProp.put("columnDispName", columnProp.get("ATTRIB_DISP_NAME").toString());
						colsList.add(colProp);
					}
					colProp = new Properties();
					colProp.put("IS_SORT", Boolean.valueOf(false));
					colProp.put("columnName", "ACCESS_HIERARCHY");
					colProp.put("ACCESS_HIERARCHY_COL", Boolean.valueOf(true));
					colProp.put("columnDispName", "admp.adexplorer.fsm.heading.access_hierarchy");
					colsList.add(colProp);

					tableProps.put("searchProp", new Properties());
					tableProps.put("isNavigate", Boolean.valueOf(false));
					tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
							"ADExplorerObjectTabView"));
					tableProps.put("columnName", sortColumnName);
					tableProps.put("ascending", Boolean.valueOf(ascending));
					tableProps.put("colsList", colsList);
					tableProps.put("scrollProps", new Properties());
					tablePropsData.put("securityacls", tableProps);
					hasEntitleMentTab = true;
				}
				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
						ADExplorerConstants.GRP_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {
					if (selectedObjectTab.equalsIgnoreCase("groupMemberShip") || isResetTableLayout) {
						sortColumnName = "GROUP_NAME";
						Hashtable hash = ReportAttributeHandler.getInstance()
								.getADExplorerViewAttributes("groupMemberShip");
						ArrayList colList = new ArrayList();
						Enumeration e = hash.keys();
						while (e.hasMoreElements()) {
							Integer key = (Integer) e.nextElement();
							colList.addAll((ArrayList) hash.get(key));
						}
						// Group membership uses report ID 109 with the caller's own login ID,
						// where the NTFS and permission tables use the admin login ID.
						grpMembershipCompletedGenId = ReportHandler.getRecentlyGeneratedId(109, loginId, domainName,
								ReportHandler.ADEXPLORER_OBJECT_GENERATION, 1L);
						Long runningGenId = ReportHandler.getRecentlyGeneratedId(109, loginId, domainName,
								ReportHandler.ADEXPLORER_OBJECT_GENERATION, 0L);
						tableProps = new Properties();
						boolean showTableData = true;
						boolean isReportRunning = true;
						if (grpMembershipCompletedGenId.longValue() == -1L)
							showTableData = false;
						if (runningGenId.longValue() == -1L)
							isReportRunning = false;
						tableProps.put("showTableData", Boolean.valueOf(showTableData));
						tableProps.put("isReportRunning", Boolean.valueOf(isReportRunning));
						tableProps.put("generationId", grpMembershipCompletedGenId);
						tableProps.put("runningGenerationId", runningGenId);
						colsList = new ArrayList<>();
						Properties colProp = null;
						for (int i = 0; i < colList.size(); i++) {
							Properties columnProp = (Properties) colList.get(i);
							colProp = new Properties();
							boolean isSort = ((Boolean) columnProp.get("IS_SORT")).booleanValue();
							String columnName = columnProp.get("ATTRIB_COLUMN_NAME").toString();
							// Any GROUP_NAME column is forced to be sortable.
							if (columnName.equals("GROUP_NAME")) {
								columnName = "GROUP_NAME";
								isSort = true;
							}
							colProp.put("IS_SORT", Boolean.valueOf(isSort));
							colProp.put("columnName", columnName);
							colProp.put("SHOW_SEARCH", columnProp.get("SHOW_SEARCH"));
							colProp.put("columnDispName", columnProp.get("ATTRIB_DISP_NAME").toString());
							colsList.add(colProp);
						}
						colProp = new Properties();
						colProp.put("IS_SORT", Boolean.valueOf(false));
						colProp.put("columnName", "ACCESS_HIERARCHY");
						colProp.put("ACCESS_HIERARCHY_COL", Boolean.valueOf(true));
						colProp.put("columnDispName", "admp.adexplorer.fsm.heading.access_hierarchy");
						colsList.add(colProp);

						tableProps.put("searchText", "");
						tableProps.put("isNavigate", Boolean.valueOf(false));
						tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
								"ADExplorerObjectTabView"));
						tableProps.put("columnName", sortColumnName);
						tableProps.put("ascending", Boolean.valueOf(ascending));
						tableProps.put("colsList", colsList);
						tablePropsData.put("groupMemberShip", tableProps);
						hasEntitleMentTab = true;
					}
				}
			}
			responseObj.put("tablePropsData", tablePropsData);
			// The tab strip is built for every request, whichever tab was selected.
			fillTabProperties(request, responseObj, objectClass, loginId, ntfsCompletedGenId, grpMembershipCompletedGenId,
					securityAclsCompletedGenId, hasM365Obj, nodeClicked, authObject, domainName, hasEntitleMentTab);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Gathers the properties and tab data of a directory object and writes them as JSON,
     * or runs the export when methodToCall is "export".
     */
    public void getObjectProperties(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Every failure, including a missing or malformed params value, is caught by the outer
        // catch and printed, and no response body is written.
        JSONObject responseObj=new JSONObject();
        try
        {
            HttpSession session=request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            ADMPAuthObject authObject=(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");

            // All inputs arrive as one JSON string in the params parameter.
            JSONObject paramsObject = new JSONObject(request.getParameter("params"));

            String domainName=(String)paramsObject.get("domainName");
            
            String guid= paramsObject.has("guid")? (String)paramsObject.get("guid") : null;
            String objectClass= paramsObject.has("objectClass")? (String)paramsObject.get("objectClass") : "";

            String objectName = paramsObject.has("objectName")? (String)paramsObject.get("objectName") : null;

            if(domainName == null) {
            	Properties selectedDomain= HDTDomainHandler.getSelectedDomain(loginId);
            	domainName = selectedDomain.getProperty("DOMAIN_NAME");
            }

			// Containers are looked up as organizational units, the same mapping execute uses.
			String objClass = objectClass.equalsIgnoreCase("container") ? "organizationalUnit" : objectClass;
			Row r=DirectoryObjectAPI.getInstance().getObject(guid, objClass);
			
			String nodeClicked = "";
			// The DN and name come from the database row when one exists. Otherwise the DN is read
			// from the directory by GUID.
			if (r != null) {
				nodeClicked = (String)r.get("DISTINGUISHED_NAME");
				String columnName = DirectoryObjectAPI.getInstance().getColumnName(objClass, "name");
				if(columnName != null && r.get(columnName) != null) {
					objectName = (String)r.get(columnName);
				}
				if(objectName == null) {
					columnName = DirectoryObjectAPI.getInstance().getColumnName(objClass, "cn");
					objectName = (String)r.get(columnName);	
			}
			}
			else {
				ArrayList attribList = new ArrayList();
				attribList.add("distinguishedName");
				// Takes the text between the first "{" and the last "}".
				String guidStr = guid.substring(guid.indexOf("{")+1,guid.lastIndexOf("}"));
				Properties prop = ADHandler.getObjectFromGUID(domainName, loginId, guidStr, attribList);
				ArrayList list = (ArrayList)prop.get("distinguishedName");
				nodeClicked = (String) list.get(0);
			}
			
			// Containers and OUs are authorized with OU-scoped checking.
			boolean isOu = false;
			if(objectClass.equalsIgnoreCase("container") || objectClass.equalsIgnoreCase("organizationalUnit")) {
				isOu = true;
			}
			
			// Entitlement requests are checked against the entitlements tab, others against AD Explorer access to the object
			Boolean isEntitlement = paramsObject.has("isEntitlement") ? (Boolean)paramsObject.get("isEntitlement") : false;
			// Entitlement requests need the entitlements tab right for the domain and on this exact
			// object; all others need AD Explorer rights on this exact object, with OU-scoped
			// checking for containers and OUs. An unauthorized call gets only isAuthorized=false.
			if ((isEntitlement && ClientAuthorizationUtil.isAuthorized(request, domainName, ADExplorerConstants.ENTITILEMENTS_TAB_ACTION_ID) && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.ENTITILEMENTS_TAB_ACTION_ID, authObject, false)) || (!isEntitlement && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID,	authObject,isOu))) {
            try
            {
            	JSONObject tablePropsData = new JSONObject();
            	JSONObject tablePropObj = null;

            	// License state is read once and gates every entitlement tab below.
            	boolean hasEntitlements = ACCUtil.isACCLicensed();

            	String method = paramsObject.has("methodToCall") ? (String)paramsObject.get("methodToCall") : null;

                String selectedObjectTab = paramsObject.has("selectedObjectTab") ? (String)paramsObject.get("selectedObjectTab") : null;
                tablePropsData = paramsObject.has("tablePropsData") ? (JSONObject)paramsObject.get("tablePropsData") : new JSONObject();

                boolean hasGAppsConfigured=false;
				boolean isLapsSettingsConfigured = false;
                // Google Apps configuration is checked only for users and the LAPS setting only
                // for computers. Both feed the heading filters in fillObjectProperties and the
                // export.
                if(objectClass.equalsIgnoreCase("User")) {
                	hasGAppsConfigured=GAppsAdminConfiguration.getGAppsConfigData(domainName,CommonUtil.ADMIN_LOGIN_ID) != null;
                }
                if(objectClass.equalsIgnoreCase("Computer")){
					isLapsSettingsConfigured= HelpdeskUtil.isSettingsEnabledForHDT(loginId,"LAPS_SETTINGS");
				}
                
                // An export request streams the file from exportADExplorerData and writes no JSON.
                if(method!=null && method.equalsIgnoreCase("export"))
                {
                	try {
                		String reportType = paramsObject.has("reportType") ? (String)paramsObject.get("reportType") : null;
                		exportADExplorerData(request,response,domainName,loginId,reportType,guid,objectClass,objectName,nodeClicked,tablePropsData,hasGAppsConfigured,hasEntitlements,isLapsSettingsConfigured);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
                }
                else
                {
                	// With no GUID, nothing is written to the response at all.
                	if(guid!=null && !guid.equalsIgnoreCase("") && objectClass != null) {
						
						if(objectClass.equalsIgnoreCase("user")){
							String o365ObjectId = O365CommandExecutor.getObjectId(domainName,guid,loginId);
							if (o365ObjectId != null && o365ObjectId != "")
								responseObj.put("isM365User", true);
							else
								responseObj.put("isM365User", false);
						}

                		String guidStr = guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
                		// The selected tab decides which data goes into the response. Tabs not
                		// listed here get only the common fields set below.
                		if(selectedObjectTab.equalsIgnoreCase("activeDirectory")){
                			
                			ArrayList objectPropList=fillObjectProperties(request, objectClass, guid, domainName, loginId,hasGAppsConfigured, selectedObjectTab,isLapsSettingsConfigured,objectName,rb);
                			responseObj.put("objectPropList", objectPropList);
                			
                		} else if(selectedObjectTab.equalsIgnoreCase("o365")){ 	

							// The cloud tab is disabled unless the Office 365 app is configured
							// for this domain. objectPropList is empty when it is disabled or the
							// user has no linked object.
							boolean o365Disabled = true;
							if (FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)) {
								o365Disabled = false;
							}
							responseObj.put("o365Disabled",o365Disabled);

				    		ArrayList objectPropList = new ArrayList();
							if(!o365Disabled) {
								String o365ObjectId = O365CommandExecutor.getObjectId(domainName,guid,loginId);
								if(o365ObjectId != null && o365ObjectId != "") {
									objectPropList=fillObjectProperties(request, "o365User", o365ObjectId, domainName, loginId, hasGAppsConfigured, selectedObjectTab,isLapsSettingsConfigured,objectName,rb);
						    }
								}
							responseObj.put("objectPropList", objectPropList);
						} else if(selectedObjectTab.equalsIgnoreCase("acls")){ 

							// When the node itself was clicked, the session's property snapshot is
							// refreshed first, as in execute.
							boolean isNodeClicked = paramsObject.has("isNodeClicked") ? (Boolean)paramsObject.get("isNodeClicked") : false;
							if(isNodeClicked) {
								setObjectPropertiesToCache(objectClass,domainName,loginId,guidStr,request,guid,nodeClicked);
							}
							tablePropObj = new JSONObject();
							if(tablePropsData.has("acls"))
								tablePropObj = (JSONObject)tablePropsData.get("acls");
							getAcls(request, "ADSMADExplorerACLs", domainName,guid,nodeClicked,tablePropObj);
							// getAcls leaves its sorted rows in the "list" request attribute, and
							// they are read back from there.
							ArrayList aclDetailsList = (ArrayList)request.getAttribute("list");
							responseObj.put("tableDataList",aclDetailsList);

						} else if(selectedObjectTab.equalsIgnoreCase("Objects")) {	

							tablePropObj = new JSONObject();
							if(tablePropsData.has("Objects"))
								tablePropObj = (JSONObject)tablePropsData.get("Objects");

							// Paged when pageNavigateData is present, because isExportAction is
							// false.
							Properties prop = getObjectOUsProp(tablePropObj,guid,domainName,loginId,authObject,false);
							responseObj.put("tableDataList",prop.get("list"));
							responseObj.put("totalCount",prop.get("totalCount"));
						}
						else if(hasEntitlements && selectedObjectTab.equalsIgnoreCase("permission") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.NTFS_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {
							
							// Paged NTFS permission rows, read with the admin login ID.
							tablePropObj = new JSONObject();
							if(tablePropsData.has("permission"))
								tablePropObj = (JSONObject)tablePropsData.get("permission");
							Properties prop = ReportESUtil.getFolderReportResult(guid,domainName,CommonUtil.ADMIN_LOGIN_ID,rb,tablePropObj,false);
							responseObj.put("tableDataList",prop.get("list"));
							responseObj.put("totalCount",prop.get("totalCount"));
							responseObj.put("generatedTime",prop.get("generatedTime"));
							responseObj.put("keyVsHierarchyValue",prop.get("keyVsHierarchyValue"));
							responseObj.put("scrollProps",prop.get("scrollProps"));
						}
						else if(hasEntitlements && selectedObjectTab.equalsIgnoreCase("securityacls") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.AD_SECURITY_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {
							
							tablePropObj = new JSONObject();
							if(tablePropsData.has("securityacls"))
								tablePropObj = (JSONObject)tablePropsData.get("securityacls");
							Properties prop = ReportESUtil.getSecurityACLsReportResult(guid,domainName,CommonUtil.ADMIN_LOGIN_ID,rb,tablePropObj,false);
							responseObj.put("tableDataList",prop.get("list"));
							responseObj.put("totalCount",prop.get("totalCount"));
							responseObj.put("generatedTime",prop.get("generatedTime"));
							responseObj.put("keyVsHierarchyValue",prop.get("keyVsHierarchyValue"));
							responseObj.put("scrollProps",prop.get("scrollProps"));
																				// Tells the client which column keys the hierarchy
																				// map for these rows.
																				responseObj.put("hierarchyKeyCol", "TRUSTEE_OBJECT_GUID");
			
						}
						else if (hasEntitlements && selectedObjectTab.equalsIgnoreCase("groupMemberShip") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.GRP_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {
							
							// tablePropObj is assigned only when the groupMemberShip entry exists.
							if (tablePropsData.has("groupMemberShip"))
								tablePropObj = (JSONObject) tablePropsData.get("groupMemberShip");
							
							Properties prop = fillGroupMemberShipData(tablePropObj, guid, loginId, domainName, false);
							responseObj.put("tableDataList",prop.get("list"));
							responseObj.put("totalCount",prop.get("totalCount"));
							responseObj.put("generatedTime",prop.get("generatedTime"));
							responseObj.put("keyVsHierarchyValue",prop.get("keyVsHierarchyValue"));
						}
						else if (hasEntitlements && selectedObjectTab.equalsIgnoreCase("m365Entitlements") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.M365_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {	
											
							tablePropObj = new JSONObject();
							if(tablePropsData.has("m365Entitlements"))
								tablePropObj = (JSONObject)tablePropsData.get("m365Entitlements");

							// refresh reruns the cloud group members report before reading; see
							// getO365MemberOfTableData.
							Boolean refresh = paramsObject.has("refresh")?paramsObject.getBoolean("refresh"):false;
							
							String o365ObjectId = O365CommandExecutor.getObjectId(domainName,guid,loginId);
							if(o365ObjectId != null && o365ObjectId != "") {

								boolean o365Disabled = true;
								if (FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)) {
									o365Disabled = false;
								}
								responseObj.put("o365Disabled",o365Disabled);

								if(!o365Disabled){
									
									// Called twice: once for the page of rows, and once with
									// isCountQuery true, which skips the range and the refresh, to
									// size totalCount. With 37 memberships and a range of 10, the
									// page holds 10 rows and totalCount is 37.
									ArrayList memberOfTableData = getO365MemberOfTableData(o365ObjectId,tablePropObj,false,refresh,domainName);
									responseObj.put("tableDataList",memberOfTableData);

									responseObj.put("totalCount",getO365MemberOfTableData(o365ObjectId,tablePropObj,true,refresh,domainName).size());

									ArrayList objectPropList=fillObjectProperties(request, "o365User", o365ObjectId, domainName, loginId,hasGAppsConfigured, selectedObjectTab,isLapsSettingsConfigured,objectName,rb);
									responseObj.put("objectPropList", objectPropList);

									if(tablePropObj.has("searchText"))
										responseObj.put("searchText", tablePropObj.getString("searchText"));
								}
						}
						}
						// Common fields sent with every tab response.
						responseObj.put("icon", ADClientUtil.getIcon(objectClass));
						responseObj.put("objectName", objectName);
						responseObj.put("guid", guid);
						responseObj.put("domainName", domainName);
						responseObj.put("objectClass", objectClass);

						responseObj.put("selectedObjectTab", selectedObjectTab);
						responseObj.put("nodeClicked",nodeClicked);
						reportLogger.log(Level.INFO, "********ObjectPropertiesAction*********");
						if(objectClass.equals("user")){
						
							// User-only flags. isFirstDelete is read only when the caller passes
							// the 5000L authorization check, and otherwise stays false.
							boolean deleteProp = DeprovisionUtil.checkDeleteProp(domainName);
							Boolean isDemo = CommonUtil.isDemo();
							Boolean isFirstDelete=false;
							if(ClientUtil.checkAuthorization(request, 5000L))
								isFirstDelete = AdminUtil.getRefValue("IS_FIRST_DELETE");
							responseObj.put("isDemo", isDemo);
							responseObj.put("deleteProp", deleteProp);
							responseObj.put("isFirstDelete", isFirstDelete);
							responseObj.put("isAuthorizedForModifyUser", ClientUtil.checkAuthorization(request, domainName, DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID.longValue()));
							responseObj.put("isAuthorizedForDeleteUser", ClientUtil.checkAuthorization(request, domainName, DelegationUtil.DELETE_SINGLE_USER_ACTION_ID.longValue()));
						}
						else if(objectClass.equalsIgnoreCase("computer")){
							responseObj.put("isAuthorizedForModifyComputer", ClientUtil.checkAuthorization(request, domainName, DelegationUtil.MODIFY_COMPUTER_ACTION_ID.longValue()));
						}

						// History requires the history right on this object. The filter options
						// are sent with IDs "1", "2" and "3".
						if (selectedObjectTab.equalsIgnoreCase("history") && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.HISTORY_TAB_ACTION_ID, authObject,false)) {
							JSONArray filterList = new JSONArray();
							
							filterList.put(new JSONObject().put("1",rb.getString("admp.adexplorer.history.option.all_history")));
							filterList.put(new JSONObject().put("2",rb.getString("admp.adexplorer.history.option.certification_history")));
							filterList.put(new JSONObject().put("3",rb.getString("admp.adexplorer.history.option.change_history")));
							
							responseObj.put("filterList",filterList);
							
							fillAuditObjectProperties(guid,loginId,rb,responseObj,domainName);
						}

						// Sent with every tab response, using the 1806L authorization check.
						responseObj.put("isAuthorizedForSecurityDelegation",  ClientUtil.checkAuthorization(request, domainName, 1806L));

						ClientUtil.writeJSONResponse(response,responseObj);
					}
            	}
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
		}
		else {
			// An unauthorized caller receives only isAuthorized false.
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    private Properties fillGroupMemberShipData( JSONObject tablePropObj, String preGuid, Long loginID, String domain,
        Boolean isExportAction )
        throws Exception {
        // Returns rows of the group membership report for one object, with total count, generated
        // time, multi-valued SIDs and access hierarchy. When no usable generation exists, only an
        // empty "list" is returned.
        int startIndex = -1;
        int range = 0;
        Long generationId = -1L;
        String searchText = "", generatedTime = "";
        Boolean ascending = true;
        String mainTable = "ADSMGroupGeneralDetails";
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginID);
        JSONObject jsonObj = new JSONObject();
        Properties groupMemberShipProp = new Properties();
        ArrayList<HashMap> viewData = new ArrayList<HashMap>();
        ArrayList filterTableName = new ArrayList();
        filterTableName.add(mainTable);
        int reportId = 109;
        // The generation comes from the table properties, read as an Integer because JSON parses
        // small numbers that way. Otherwise the latest generation for report 109 and this login is
        // used.
        if ( tablePropObj.has("generationId") ) {
            generationId = Long.valueOf( (Integer) tablePropObj.get("generationId") );
        } else {
            generationId =
                ReportHandler.getRecentlyGeneratedId(reportId, loginID, domain, ReportHandler.ADEXPLORER_OBJECT_GENERATION, 1L);
        }
        if ( generationId == null || generationId == -1 ||
            (!AdvancedReportsUtil.isResultAvailableForGenerationId(generationId, reportId, loginID)) ) {
            groupMemberShipProp.put("list", new ArrayList());
            return groupMemberShipProp;
        }
        if ( !(generationId.equals(-1L)) ) {
            Row generatedRow = ReportHandler.getGeneratedReportDetails(generationId, loginID);
            Long generatedTimeInLong = (Long) generatedRow.get("CREATION_TIME");
            DateFormat dateFormat = DateTimeUtil.getDateFormat(loginID);
            generatedTime = dateFormat.format(new Date(generatedTimeInLong));
        }
        // Export requests ignore paging, leaving startIndex -1 and range 0.
        if ( tablePropObj.has("pageNavigateData") && (!isExportAction) ) {
            jsonObj = (JSONObject) tablePropObj.get("pageNavigateData");
            startIndex = Integer.valueOf(jsonObj.getInt("startIndex"));
            range = Integer.valueOf(jsonObj.getInt("range"));
        }
        if ( tablePropObj.has("ascending") ) {
            ascending = tablePropObj.getBoolean("ascending");
        }
        if ( tablePropObj.has("searchText") ) {
            searchText = tablePropObj.get("searchText").toString();
        }
        // Search text is wrapped in wildcards, so "adm" becomes "*adm*". An empty search becomes
        // "*", which adds no search criterion below.
        if ( !searchText.equals("") ) {
            searchText = "*" + searchText + "*";
        } else {
            searchText = "*";
        }

        ReportTask reportListener = null;
        // The report's listener class is named in its definition row, created by reflection, and
        // initialized with that row and the generation.
        DataObject dobj = ReportHandler.getReportDetails(reportId);
        Row row = dobj.getFirstRow("ADSMReports");
        String className = (String) row.get("CLASS_NAME");
        Class classToInvoke = Class.forName(className.trim());
        reportListener = (ReportTask) classToInvoke.newInstance();
        reportListener.init(row);
        reportListener.setGenerationId(generationId);
        reportListener.setOnClickText("");
        String customViewName = "groupMemberShip";
        Hashtable customViewSumm = ReportAttributeHandler.getInstance().getADExplorerViewAttributes(customViewName);
        ArrayList attrColList = new ArrayList();
        Enumeration e = customViewSumm.keys();
        while ( e.hasMoreElements() ) {
            Integer groupId = (Integer) e.nextElement();
            attrColList.addAll((ArrayList) customViewSumm.get(groupId));
        }
        Integer dsorderBy = ReportAttributesUtil.getDefaultSortingProp(reportId, attrColList);
        Properties ascendingprop = ReportAttributesUtil.getAttributeProp(dsorderBy, attrColList);
        Hashtable multiValProp = new Hashtable();

        ArrayList guidList = new ArrayList();
        // Resolves the object's unique ID, then fills the GUID list and a GUID-to-hierarchy map
        // that limits and annotates the rows.
        Long uvhId = ObjectUVHCache.getInstance().getUniqueId(preGuid);
        Hashtable<String, ArrayList<ArrayList<String> /*Access Hierarchy*/>> guidVsAccessHierarchyMap =
            new Hashtable<String, ArrayList<ArrayList<String>>>();
        LinkedAttributesUtil.getAccessHierarchyValues(uvhId, guidVsAccessHierarchyMap, guidList);
        Criteria cri = null;
        if ( !(searchText.equals("*")) ) {
            cri = ReportResultUtil.getSearchCriteria(cri, attrColList, searchText, filterTableName);
        }
        // Results are limited to the GUIDs from the access hierarchy, combined with the search
        // criterion when one exists.
        if ( cri != null ) {
            cri =
                cri.and(new Criteria(Column.getColumn(mainTable, "OBJECT_GUID"), guidList.toArray(),
                    8));
        } else {
            cri =
                new Criteria(Column.getColumn(mainTable, "OBJECT_GUID"), guidList.toArray(), 8);
        }
        // Attribute 2022 is appended before the fetch, so its column is read and copied into every
        // output map.
        Properties guidProp = ReportAttributeHandler.getAttributeProp(2022);
        attrColList.add(guidProp);
        ArrayList temp =
            reportListener.getRows(attrColList, ascendingprop, ascending, startIndex, range, multiValProp, null, cri,
                filterTableName, null);

        reportListener.getCustomizedSingleValues(attrColList, temp, loginID, rb);
        ReportHandler.getMultipleValues(attrColList, multiValProp, "UNIQUE_ID");
        ReportResultUtil.getCustomizedMultipleValues(multiValProp);
        ADExplorerHandler.getUICustomizedData(attrColList, temp, multiValProp);
        if ( temp != null ) {
            // Each row is keyed by attribute ID. It is converted to a map keyed by column name,
            // plus UNIQUE_ID.
            for ( int j = 0; j < temp.size(); j++ ) {
                Hashtable tempvh = (Hashtable) temp.get(j);
                HashMap tempMap = new HashMap();
                tempMap.put("UNIQUE_ID", tempvh.get("UNIQUE_ID"));
                for ( int k = 0; k < attrColList.size(); k++ ) {
                    Properties tempProp = (Properties) attrColList.get(k);
                    Integer attrId = (Integer) tempProp.get("ATTRIB_ID");
                    String attrColumnName = (String) tempProp.get("ATTRIB_COLUMN_NAME");
                    tempMap.put(attrColumnName, tempvh.get(attrId));
                }
                viewData.add(tempMap);
            }
        }
        // The count is taken from a separate query built from the same criteria with a "*" search.
        SelectQuery countSQ =
            reportListener.getCountSQ(ReportResultUtil.getSearchCriteria(cri, attrColList, "*", filterTableName),
                filterTableName, null);
        int result = DBUtil.getCount(countSQ);
        Long count = new Long(result);
        groupMemberShipProp.put("multipleValuesSids", multiValProp);
        groupMemberShipProp.put("generatedTime", generatedTime);
        groupMemberShipProp.put("totalCount", count);
        groupMemberShipProp.put("list", viewData);
        groupMemberShipProp.put("keyVsHierarchyValue", guidVsAccessHierarchyMap);
        return groupMemberShipProp;
    }

    public Properties getObjectOUsProp( JSONObject tablePropObj, String guid, String domain, Long loginID, ADMPAuthObject admpAuthObj, boolean isExportAction ) {
        // Lists the objects inside an OU across five object tables, with sorting, search, paging
        // and OU-based delegation limits. Returns list and totalCount; on failure only the empty
        // Properties.
        Properties prop = new Properties();
        ArrayList objectOUsList = new ArrayList();
        try {
            // The requested sort column is accepted only if it matches one of the union's column
            // aliases, ignoring case. Otherwise NAME is used.
            String finalColumnName = "NAME";
            if ( tablePropObj.has("columnName") ) {
                String requestedColumnName = tablePropObj.get("columnName").toString();
                String[] sortableColumns =
                    { "NAME", "OU_NAME", "OBJECT_GUID", "DESCRIPTION", "OBJECT_CLASS", "WHEN_CREATED", "WHEN_CHANGED",
                        "DISTINGUISHED_NAME" };
                for ( String sortableColumn : sortableColumns ) {
                    if ( sortableColumn.equalsIgnoreCase(requestedColumnName) ) {
                        finalColumnName = requestedColumnName;
                        break;
                    }
                }
            }
            int objectId = 0;
            // objectId 0 means all five tables. A value from 1 to 5 selects one table by array
            // position, so 3 selects ADSMComputerGeneralDetails.
            if ( tablePropObj.has("objectId") ) {
                objectId = (Integer) tablePropObj.get("objectId");
            }
            Boolean ascending = true;
            if ( tablePropObj.has("ascending") ) {
                ascending = (Boolean) tablePropObj.get("ascending");
            }
            String searchText = "";
            if ( tablePropObj.has("searchText") ) {
                searchText = tablePropObj.get("searchText").toString();
            }
            JSONObject jsonObj = new JSONObject();
            int startIndex = -1;
            int range = 0;
            if ( tablePropObj.has("pageNavigateData") && (!isExportAction) ) {
                jsonObj = (JSONObject) tablePropObj.get("pageNavigateData");
                startIndex = Integer.valueOf(jsonObj.getInt("startIndex"));
                range = Integer.valueOf(jsonObj.getInt("range"));
            }
            String objectTableName[] =
                { "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails",
                    "ADSMContactGeneralDetails", "ADSMOUDetails" };
            // The per-table column that supplies NAME and is searched: SAM account name for users,
            // groups and computers, full name for contacts, name for OUs.
            String objectTableNameObjectGUIDColumn[] =
                { "SAM_ACCOUNT_NAME", "SAM_ACCOUNT_NAME", "SAM_ACCOUNT_NAME", "FULL_NAME", "NAME" };
            String ouDnName = OUUtil.getOUDNFromGUID(guid);
            boolean isOUBasedDelegation =
                Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            HashMap ouVSExcType = new HashMap();
            ArrayList exludeGroupOU = new ArrayList();
            // Non-admin logins under OU-based delegation get the delegated OU map (DN to an
            // exclude-children flag) and the excluded group OUs, which getCriteria applies.
            if (isOUBasedDelegation && !loginID.equals(CommonUtil.ADMIN_LOGIN_ID)){
                ouVSExcType = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domain, DelegationUtil.AD_EXPLORER_ACTION_ID, admpAuthObj);
                Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginID, domain, DelegationUtil.AD_EXPLORER_ACTION_ID, 
                        Boolean.valueOf(true), admpAuthObj);
                exludeGroupOU = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            }
            // objectId 0 loops over indexes 0 to 4. objectId k loops from k-1 to below k, so only
            // table k is queried.
            int objectTableLength = 0;
            int startIndexForQuery = objectId;
            if ( objectId != 0 ) {
                objectTableLength = objectId;
            } else {
                objectTableLength = objectTableName.length;
                startIndexForQuery = 1;
            }
            int count = 0;
            String queryString = "";
            ArrayList ouObjectQueries =
                getOUsObjectQueryList(ouDnName, objectTableName, objectTableNameObjectGUIDColumn, searchText,guid,
                    objectId, objectTableLength, startIndexForQuery, isOUBasedDelegation, ouVSExcType, exludeGroupOU);
            QueryGenerator qg = QueryGeneratorFactory.getInstance().getQueryGenerator();
            //Result for all object class
            if ( ouObjectQueries.size() > 1 ) {
                queryString = qg.getUnionQuery(0, 0, finalColumnName, ascending, ouObjectQueries);
                count = CommonUtil.getSidListCount(queryString);
                if ( count != 0 ) {
                    queryString =
                        qg.getUnionQuery(startIndex, range, finalColumnName, ascending, ouObjectQueries);
                    objectOUsList = getOUObjectsDetails(queryString, loginID);
                }
            } else {
                // A single table is counted with its own COUNT query, then its prepared
                // SelectQuery gets the sort and range before being turned into SQL.
                SelectQuery objectSQ = new SelectQueryImpl(Table.getTable(objectTableName[objectId - 1]));
                Column groupColumn =
                    (Column) Column.getColumn(objectTableName[objectId - 1],
                        objectTableNameObjectGUIDColumn[objectId - 1], finalColumnName);
                objectSQ.addSelectColumn(groupColumn.count());
                objectSQ.setCriteria(getCriteria(objectTableName[objectId - 1],
                    objectTableNameObjectGUIDColumn[objectId - 1], searchText, ouDnName,isOUBasedDelegation, ouVSExcType, exludeGroupOU));
                count = DBUtil.getCount(objectSQ);
                if ( count != 0 ) {
                    objectSQ = (SelectQuery) ouObjectQueries.get(0);
                    objectSQ.addSortColumn(new SortColumn(Column.getColumn(objectTableName[objectId - 1],
                        objectTableNameObjectGUIDColumn[objectId - 1], finalColumnName), ascending));
                    // Export calls pass startIndex -1 and range 0 into this Range.
                    objectSQ.setRange(new Range(startIndex, range));
                    queryString = RelationalAPI.getInstance().getSelectSQL(objectSQ);
                    objectOUsList = getOUObjectsDetails(queryString, loginID);
                }

            }
            prop.put("list", objectOUsList);
            prop.put("totalCount", count);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return prop;
    }

    public Criteria getCriteria( String tableName, String columnName, String searchText, String ouName,
        boolean isOUBasedDelegation, HashMap ouVSExcType, ArrayList exludeGroupOU ) {
    // Builds the OU filter for one object table, optionally narrowed by delegation, and adds a
    // wildcard search on the table's name column.
    Criteria searchCriteria = null;
    try {
        String nameColumnInOUTable = "OU_DN_NAME";
        boolean excludeChildOU = ouVSExcType.containsKey(ouName)?((Boolean)ouVSExcType.get(ouName)): false;
        // For the OU table under delegation, when this OU excludes its children, only delegated
        // OUs whose parent DN equals this OU are matched. With ouName "OU=A,DC=x" and map keys
        // "OU=A,DC=x" and "OU=B,OU=A,DC=x", only the second is matched.
        if(tableName.equals("ADSMOUDetails") && isOUBasedDelegation && excludeChildOU )
        {
                Criteria criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), null, 0);
                ArrayList totalOU = new ArrayList(ouVSExcType.keySet());  
                for(int i = 0; i < totalOU.size();i++)
                {
                        String ouDN = (String)totalOU.get(i);
                        if(!ouDN.equals(ouName) && StrUtil.getContainerDNFromDN(ouDN).equals(ouName))
                        criteria = criteria.or(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0));
                }
                searchCriteria = criteria;
                
        }
        else if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails") && isOUBasedDelegation)
        {
            // Group rows must lie in this OU. Each excluded group DN that contains the OU's DN
            // text adds a DISTINGUISHED_NAME criterion.
            searchCriteria = new Criteria(Column.getColumn(tableName, nameColumnInOUTable), ouName, 0);
             for(int i = 0; i < exludeGroupOU.size();i++)
            {
                 String excludeGroupDN = (String)exludeGroupOU.get(i);
                 if(excludeGroupDN.contains(ouName))
                        searchCriteria = searchCriteria.and(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), excludeGroupDN, 1));
            }
            
        }
        else
            searchCriteria = new Criteria(Column.getColumn(tableName, nameColumnInOUTable), ouName, 0);
        // The search text is escaped and then wrapped in "*", so a search for "ab" matches names
        // containing "ab".
        if ( ( searchText != null ) && ( !searchText.isEmpty() ) ) {
            searchText = "*" + DBUtil.escapeDBWildChars(searchText) + "*";
            Criteria searchCri =
                new Criteria(Column.getColumn(tableName, columnName), searchText, 2);
            searchCriteria = searchCriteria.and(searchCri);
        }
    } catch ( Exception e ) {
        e.printStackTrace();
    }
    return searchCriteria;
    }

    public ArrayList getOUsObjectQueryList( String ouDN, String[] objectTableName,
        String[] objectTableNameObjectGUIDColumn, String searchString, String guid, int objectId,
        int objectTableLength, int startIndexForQuery, boolean isOUBasedDelegation, HashMap ouVSExcType, ArrayList exludeGroupOU) {
        // Every query selects the same eight aliases in the same order: NAME, OU_NAME,
        // OBJECT_GUID, DESCRIPTION, OBJECT_CLASS, WHEN_CREATED, WHEN_CHANGED, DISTINGUISHED_NAME.
        // The union and the positional reads in getOUObjectsDetails rely on this order.
        ArrayList ouObjectQueries = new ArrayList();
        try {
            SelectQuery objectSQ = null;
            for(int count = startIndexForQuery - 1; count < objectTableLength; count++)
            {
                objectSQ = new SelectQueryImpl(Table.getTable(objectTableName[count]));
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count],
                    objectTableNameObjectGUIDColumn[count], "NAME"));
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "OU_NAME"));
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "OBJECT_GUID"));
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "DESCRIPTION"));
                // Computers take class and timestamps from the joined ADSMComputerObjectDetails
                // table.
                if(objectTableName[count].equals("ADSMComputerGeneralDetails"))
                {
                    objectSQ.addJoin(new Join(objectTableName[count], "ADSMComputerObjectDetails",
                        new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 2));
                    objectSQ.addSelectColumn(Column.getColumn("ADSMComputerObjectDetails", "OBJECT_CLASS"));
                    objectSQ.addSelectColumn(Column.getColumn("ADSMComputerObjectDetails", "CREATION_TIME",
                        "WHEN_CREATED"));
                    objectSQ.addSelectColumn(Column.getColumn("ADSMComputerObjectDetails", "MODIFIED_TIME", "WHEN_CHANGED"));
                }
                else
                {
                    objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "OBJECT_CLASS"));
                    String createdColName = "WHEN_CREATED";
                    String modifiedColName = "WHEN_CHANGED";
                    // Groups store their timestamps as CREATED_ON and CHANGED_ON, which are
                    // aliased to the common names.
                    if ( objectTableName[count].equalsIgnoreCase("ADSMGroupGeneralDetails") ) {
                        createdColName = "CREATED_ON";
                        modifiedColName = "CHANGED_ON";
                    }
                    objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], createdColName, "WHEN_CREATED"));
                    objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], modifiedColName, "WHEN_CHANGED"));
                }
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "DISTINGUISHED_NAME"));
                objectSQ.setCriteria(getCriteria(objectTableName[count],
                    objectTableNameObjectGUIDColumn[count], searchString, ouDN, isOUBasedDelegation, ouVSExcType, exludeGroupOU));
                // A single-table request keeps the SelectQuery so a sort and range can still be
                // added. A union request needs SQL strings.
                if ( objectId != 0 ) {
                    ouObjectQueries.add(objectSQ);
                } else {
                    ouObjectQueries.add(RelationalAPI.getInstance().getSelectSQL(objectSQ));
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return ouObjectQueries;
    }

    public ArrayList getOUObjectsDetails( String queryString, Long loginID ) {
        // Reads each result row by position into a Properties, replacing null values with "-". The
        // connection and data set are closed in finally, even on failure.
        ArrayList objectList = new ArrayList();
        Connection connection = null;
        DataSet ds = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(queryString, connection);
            String[] columnArray =
                { "NAME", "OU_NAME", "OBJECT_GUID", "DESCRIPTION", "OBJECT_CLASS", "WHEN_CREATED", "WHEN_CHANGED",
                    "DISTINGUISHED_NAME" };
            if ( ds != null ) {
                while (ds.next()) {
                    Properties p = new Properties();
                    Object val;
                    for ( int i = 0; i < columnArray.length; i++ ) {
                        val = ds.getValue( i + 1);
                        if ( val != null ) {
                            if ( columnArray[i].equalsIgnoreCase("NAME") ) {
                                Properties objectProp = new Properties();
                                objectProp.put("ACTION_NAME", "showObjectProperties");
                                objectProp.put("VALUE", val);
                                objectProp.put("SHOW_ICON", true);
                                String icon = "";
                                // Column 5 is OBJECT_CLASS. "computer" maps to "icn-computer", and
                                // any unlisted class maps to "icn-folder".
                                final String objClass = (String) ds.getValue(5);
                                switch ( objClass ) {
                                    case "group":
                                        icon = "icn-user-group";
                                        break;
                                    case "user":
                                        icon = "icn-user";
                                        break;
                                    case "contact":
                                        icon = "icn-contact";
                                        break;
                                    case "computer":
                                        icon = "icn-computer";
                                        break;
                                    case "organizationalUnit":
                                        icon = "icn-ou";
                                        break;
                                    case "rpcContainer":
                                        icon = "icn-tree-rpc-service";
                                        break;
                                    default:
                                        icon = "icn-folder";
                                }
                                objectProp.put("ICON_VALUE", icon);
                                p.put(columnArray[i], objectProp);
                                p.put("COMMON_NAME", val);
                            } else if ( columnArray[i].equalsIgnoreCase("WHEN_CREATED") ||
                                columnArray[i].equalsIgnoreCase("WHEN_CHANGED") ) {
                                // Zero or "-" timestamps display as "-". Other values are cast to
                                // Long and formatted for the login.
                                if ( val.equals("0") || val.equals("-") || val.equals(0L) ) {
                                    val = "-";
                                } else {
                                    try {
                                        val = DateTimeUtil.getDateFromFileTime((Long) val, loginID);
                                    } catch ( NumberFormatException ex ) {
                                        val = "-";
                                    }
                                }
                                p.put(columnArray[i], val);
                            } else {
                                p.put(columnArray[i], val);
                            }
                        } else {
                            p.put(columnArray[i], "-");
                        }
                    }
                    objectList.add(p);
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(ds, connection);
        }
        return objectList;
    }

    /**
    * <p>Returns the attribute values for specific category. Attributes in the category are got using the ReportAttributeHandler.getADExplorerViewAttributes() 
    * apiwhich will return the categorywise attributes in a hashtable. Then iterate all the category and build the attribute Id set. Once attributes are ready, 
    * iterate the attributes and get the attribute values. From that AD attribute values generate the UI values and use it, aggregate it as categorywise.</p>
    * @param rb - Adventnet resource bundle
    * @param request - HttpServletRequest
    * @param objectClass - object value "User","Computer",ou etc
    * @param objectGuid - object guid value "{**********...}"
    * @param domainName - active directory domain name
    * @param customerId - login id
    * @param hasGAppsConfigured - boolean value
    * @param selectedObjectTab - User,Computer,OU value to display the category.
    */
    public ArrayList fillObjectProperties(HttpServletRequest request,String objectClass,String objectGuid,String domainName, Long customerId, boolean hasGAppsConfigured, String selectedObjectTab, boolean isLapsSettingsConfigured, String objectName, AdventNetResourceBundle rb)
    {
        // Reads one object's properties for the JSON view as category lists built by
        // getUICustomizedValues. Returns null if an exception occurs before that step.
        ArrayList objectPropList = null;
        try {

            // Uses the same class-to-category mapping and native-call rule as
            // exportADExplorerData.
            String categoryObjectClass = objectClass;
            boolean isADCallNeed = false;
            if (!objectClass.equalsIgnoreCase("user") && !objectClass.equalsIgnoreCase("group") && !objectClass.equalsIgnoreCase("contact") && !objectClass.equalsIgnoreCase("organizationalUnit")
            && !objectClass.equalsIgnoreCase("computer") && !objectClass.equalsIgnoreCase("o365User")) {
                categoryObjectClass = "container";
                if (!objectClass.equalsIgnoreCase("builtinDomain") && !objectClass.equalsIgnoreCase("container")) {
                    isADCallNeed = true;
                }
            }
            JSONObject windowsLapsResults = new JSONObject();
            // Windows LAPS is queried only when the LAPS setting is on, and here the password is
            // always requested.
            if (objectClass.equalsIgnoreCase("computer") && isLapsSettingsConfigured) {
                fillWindowsLapsDetailsIfPresent(windowsLapsResults, domainName, customerId, objectName, true);
            }
            Boolean isWindowsLapsPresent = windowsLapsResults.optBoolean("isWindowsLapsPresent");
            ArrayList categoryList = getMainHeadingData(categoryObjectClass, selectedObjectTab, hasGAppsConfigured, isLapsSettingsConfigured, isWindowsLapsPresent);
            Properties subCategoryLists = getSubHeadingData(categoryList, categoryObjectClass, hasGAppsConfigured, isLapsSettingsConfigured, isWindowsLapsPresent);
            Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes(categoryObjectClass);
            JSONObject resultData = new JSONObject();
            Properties terminalProps = null;

            Properties adProps = null;
            // Native classes are read live by GUID and cached as the session snapshot, which
            // exports reuse. All other classes are read from the database into resultData.
            if (isADCallNeed) {
                String guidStr =  objectGuid.substring(objectGuid.indexOf("{")+1, objectGuid.indexOf("}"));
                if(objectClass.equalsIgnoreCase("volume")) {
                    adProps = ADHandler.getSharedFolderObject(domainName, customerId, guidStr);
                }
                else if (objectClass.equalsIgnoreCase("printQueue")) {
                    adProps = ADHandler.getPrinterObject(domainName, customerId, guidStr);
                }
                else if (objectClass.equalsIgnoreCase("domainDNS")) {
                    adProps = ADHandler.getDomainDNSObject(domainName, customerId, guidStr);
                }
                else {
                    adProps = ADHandler.getObject(domainName, customerId, guidStr);
                }
                DomainInfoCache.getInstance().setObjectProperties(request.getSession().getId(), adProps);
            } 
            else {
                getObjectPropertiesFromDB(hash, categoryList, subCategoryLists, objectClass, objectGuid, resultData, domainName);
            }
            
            // Terminal-service properties for users are read live and cached per session for the
            // export. The class name is compared ignoring case.
            if (objectClass.equalsIgnoreCase("User")) {

                terminalProps = ADHandler.getUserTerminalProps(domainName,customerId,objectGuid);
                terminalProps = (Properties)terminalProps.get("TerminalService");
                DomainInfoCache.getInstance().setUserTerminalProps(request.getSession().getId(), terminalProps);
            }

            if (isWindowsLapsPresent && !windowsLapsResults.isEmpty()) {
                 JSONUtil.mergeJSONObject(resultData, windowsLapsResults);
            }

            // Native classes render from adProps, and the others from resultData.
            objectPropList = getUICustomizedValues(hash, categoryList, subCategoryLists, resultData, customerId, terminalProps, adProps, isADCallNeed, domainName, rb);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return objectPropList;
    }

    /**
    * <p>Returns the attribute values for the object using the ADSM database table.</p>
    * @param columnHash - hastable contains list of attributes which got using the ReportAttributeHandler.getADExplorerViewAttributes()
    * @param objectClass - object value "User","Computer",ou etc
    * @param objectGuid - object guid value "{**********...}"
    * @param resultData - jsonobject to fill the attribute values
    * @param domainName - active directory domain name
    * @return void
    */
    public void getObjectPropertiesFromDB(Hashtable columnHash, ArrayList categoryList, Properties subCategoryLists, String objectClass, String objectGuid, JSONObject resultData, String domainName) {

        // Any class outside this list is read using the organizationalUnit definition. Unlike
        // fillObjectProperties, this list includes foreignSecurityPrincipal.
        try {
            if (!objectClass.equalsIgnoreCase("user") && !objectClass.equalsIgnoreCase("group") && !objectClass.equalsIgnoreCase("contact") && !objectClass.equalsIgnoreCase("organizationalUnit")
            && !objectClass.equalsIgnoreCase("computer") && !objectClass.equalsIgnoreCase("foreignSecurityPrincipal") && !objectClass.equalsIgnoreCase("o365User")) {
                objectClass = "organizationalUnit";
            }
            // The class definition names the base table that every other attribute table is joined
            // to.
            ObjectClass objectClassObj = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
            String baseTableName = objectClassObj.getBaseTable();
            ArrayList columnList = new ArrayList();
            ArrayList tableNames = new ArrayList();
            ArrayList attributeLists = new ArrayList();
            tableNames.add(baseTableName);

            // All categories' attribute definitions are flattened into one list.
            Enumeration enumeration = columnHash.keys();
            while (enumeration.hasMoreElements()) {
                attributeLists.addAll((ArrayList)columnHash.get(enumeration.nextElement()));
            }

            boolean isRelationTypeExists = false;
            boolean isMemberOfPresent = false;
            
            Hashtable<String, ArrayList<Properties>> linkedAttributes = new Hashtable<String, ArrayList<Properties>>();
            Hashtable<String, ArrayList<Properties>> exchangeMultiValAttr = new Hashtable<String, ArrayList<Properties>>();
            Hashtable<String, ArrayList<Properties>> o365LinkedAttributes = new Hashtable<String, ArrayList<Properties>>();
            Hashtable<String, ArrayList<Properties>> bitLockerMultiValAttr = new Hashtable<String, ArrayList<Properties>>();

            // Each attribute is sorted by kind: linked (memberOf, member), Exchange multi-valued,
            // BitLocker, cloud linked, relational, or a plain column whose table must be joined.
            for (int i = 0; i < attributeLists.size(); i++) {
                Properties attributeProp = (Properties) attributeLists.get(i);
                String tableName = (String) attributeProp.get("TABLE_NAME");
                Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
                String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
                Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");

                // Only the first memberOf definition is kept, while every member definition is
                // collected.
                if (("memberOf".equalsIgnoreCase(ldapName) && !isMemberOfPresent) || "member".equalsIgnoreCase(ldapName)) {
                    ArrayList<Properties> attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<Properties>();
                        linkedAttributes.put(ldapName, attribList);
                    }
                    attribList.add(attributeProp);

                    if ("memberOf".equalsIgnoreCase(ldapName)) {
                        isMemberOfPresent = true;
                    }
                }
                else if ("protocolSettings".equalsIgnoreCase(ldapName) || "publicDelegates".equalsIgnoreCase(ldapName) || "authOrig".equalsIgnoreCase(ldapName) || "unauthOrig".equalsIgnoreCase(ldapName)) {

                    ArrayList<Properties> attribList = exchangeMultiValAttr.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<Properties>();
                        exchangeMultiValAttr.put(ldapName, attribList);
                    }
                    attribList.add(attributeProp);
                }
                else if ("msFVE-RecoveryGuid".equalsIgnoreCase(ldapName) || "msFVE-RecoveryPassword".equalsIgnoreCase(ldapName) || attribId.equals(3102)) {
                    ArrayList<Properties> attribList = bitLockerMultiValAttr.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<Properties>();
                        bitLockerMultiValAttr.put(ldapName, attribList);
                    }
                    attribList.add(attributeProp);
                    continue;
                }

                if ("o365MemberOf".equalsIgnoreCase(ldapName) || "roles".equalsIgnoreCase(ldapName)) {
                    ArrayList<Properties> attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<Properties>();
                        o365LinkedAttributes.put(ldapName, attribList);
                    }
                    attribList.add(attributeProp);
                }

                // These IDs are never selected as columns. IDs 3050 to 3055 are the ones
                // fillWindowsLapsDetailsIfPresent fills.
                if (!(attribId.equals(17357) || attribId.equals(17358) || attribId.equals(17359) || attribId.equals(17360) || attribId.equals(17361) || attribId.equals(17362)
                || attribId.equals(3055) || attribId.equals(3050) || attribId.equals(3051) || attribId.equals(3052) || attribId.equals(3053) || attribId.equals(3054))) {
                    // Attributes with RELATIONAL_TYPE 1, other than Licenses, are not selected.
                    // They set isRelationTypeExists so getValuesFromTable loads them per row.
                    if (relationalType.equals(new Integer(1)) && !"Licenses".equalsIgnoreCase(ldapName)) {
                        isRelationTypeExists = true;
                    } else {
                        Column column = new Column(tableName, (String) attributeProp.get("ATTRIB_COLUMN_NAME"));
                        if (!columnList.contains(column)) {
                            columnList.add(column);
                        }
                        if (!tableNames.contains(tableName)) {
                            tableNames.add(tableName);
                        }
                    }
                }
            }
            // The base table is removed, so tableNames lists only the tables to join.
            tableNames.remove(baseTableName);
            ArrayList<Long> uniqueIdList = new ArrayList<Long>();

            getValuesFromTable(baseTableName, attributeLists, tableNames, linkedAttributes, o365LinkedAttributes, exchangeMultiValAttr, bitLockerMultiValAttr, columnList, objectClass, objectGuid, isRelationTypeExists, uniqueIdList, resultData, domainName);

        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
    * <p>Returns the attribute values from the ADSM database. This method will create core query by for the base table and join it with aux table.
    *    Once the query ready, fetch the corresponding attribute values and add it to the jsonobject.</p>
    * @param baseTableName - ADSM base table name "ADAccount"
    * @param attributeLists - ArrayList of all attributes for a specific objectclass.Attributes are added in the properties object.
    * @param tableNames - ArrayList of all tablenames excluding base table
    * @param linkedAttributes - Hashtable contains the linked attributes(Multi valued) for memberOf and Member attribute.
    * @param exchangeMultiValAttr - Hashtable contains the MS-Exchange atrributes(Multi valued).
    * @param columnList - ArrayList contains the columns to select.
    * @param objectClass - object value "User","Computer",ou etc
    * @param objectGuid - object guid value "{**********...}"
    * @param isRelationTypeExists - boolean value whether the relation attributes exist in the attributes list
    * @param uniqueIdList - ArrayList of uniqueId. This is needed to fetch the linked attributes for an relational attributes such as memberOf & Member.
    * @param resultData - jsonobject to fill the attribute values
    * @param domainName - active directory domain name
    */
    public void getValuesFromTable(String baseTableName, ArrayList attributeLists, ArrayList tableNames, Hashtable<String, ArrayList<Properties>> linkedAttributes, Hashtable<String, ArrayList<Properties>> o365LinkedAttributes, Hashtable<String, ArrayList<Properties>> exchangeMultiValAttr, Hashtable<String, ArrayList<Properties>> bitLockerMultiValAttr, ArrayList columnList, String objectClass, String objectGuid, boolean isRelationTypeExists, ArrayList<Long> uniqueIdList, JSONObject resultData, String domainName) {

        Connection connection = null;
        DataSet dataSet = null;
        try {
            Table baseTable = Table.getTable(baseTableName);
            // Directory objects are matched by OBJECT_GUID and keyed by UNIQUE_ID. Cloud user rows
            // use OBJECT_ID for both.
            String uniqueColumn = "OBJECT_GUID";
            String tableKey = "UNIQUE_ID";
            if (baseTableName.equalsIgnoreCase("O365Users")) {
                uniqueColumn = "OBJECT_ID";
                tableKey = "OBJECT_ID";
            }
            SelectQuery query = new SelectQueryImpl(baseTable);            
            
            // Mailboxes are joined once, from the base key to EXT_OBJECT_ID. O365Mailboxes is then
            // removed so the loop does not join it again, while O365MailboxProperties is joined
            // from it in the loop.
            if (tableNames.contains("O365MailboxProperties") || tableNames.contains("O365Mailboxes")) {
                query.addJoin(new Join(Table.getTable(baseTableName), Table.getTable("O365Mailboxes"), new String[]{uniqueColumn}, new String[]{"EXT_OBJECT_ID"}, 1));
                if (tableNames.contains("O365Mailboxes")) {
                    tableNames.remove("O365Mailboxes");
                }
            }
            for (int i=0;i<tableNames.size();i++) {
                String table = (String) tableNames.get(i);
                // A cloud user table is joined through the tenant's source-anchor column to
                // IMMUTABLE_ID. Without cloud configuration, the base unique column is used
                // instead.
                if (table.equalsIgnoreCase("O365Users")) {
                    Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData( domainName , 1L);
                    String columnName = uniqueColumn;
                    if( o365ConfigProp != null){
                        String tenantId = o365ConfigProp.getProperty("username");
                        Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
                        Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
                        Properties sourceAnchorProps = (Properties) sourceAnchorDetails.get("user");
                        columnName = (String) sourceAnchorProps.get("COLUMN_NAME");
                    }
                    Join join= new Join(baseTable, Table.getTable(table), new String[]{columnName}, new String[]{"IMMUTABLE_ID"}, 1);
                    query.addJoin(join);
                }
                else if(table.equalsIgnoreCase("O365UserAuthenticationSettings")){
                    Join join= new Join(Table.getTable("O365Users"), Table.getTable(table), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 1 );
                    query.addJoin(join);
                }
                else if(table.equalsIgnoreCase("O365MailboxProperties")){
                    query.addJoin(new Join(Table.getTable("O365Mailboxes"), Table.getTable(table), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 1));
                }
                else {
                    // Other tables join on tableKey. The Google Apps table uses EMAIL_ADDRESS and
                    // the Exchange details table uses OBJECT_GUID, and the key is reset to
                    // UNIQUE_ID after each join. The BitLocker table is not joined.
                    if (table.equalsIgnoreCase("GAppsUserGeneralDetails")) {
                        tableKey = "EMAIL_ADDRESS";
                    }
                    else if (table.equalsIgnoreCase("ADSMMRExchangeDetails")) {
                        tableKey = "OBJECT_GUID";
                    }
                    else if (table.equalsIgnoreCase("ADSMBitlockerGeneralDetails")) {
                        continue;
                    }
                    Join join = new Join(baseTable, Table.getTable(table), new String[]{tableKey}, new String[]{tableKey}, 1);
                    query.addJoin(join);
                    tableKey = "UNIQUE_ID";
                }

            }
            // Both key columns are selected so the row's unique ID can be read by position below.
            Column keyColumn = Column.getColumn(baseTableName,uniqueColumn);
            if (!columnList.contains(keyColumn)) {
                columnList.add(keyColumn);
            }
            Column keyColumn2 = Column.getColumn(baseTableName,tableKey);
            if (!columnList.contains(keyColumn2)) {
                columnList.add(keyColumn2);
            }
            query.addSelectColumns(columnList);

            // The single row is selected by the object's GUID, or by its cloud object ID for cloud
            // users.
            Criteria criteria = new Criteria(Column.getColumn(baseTableName,uniqueColumn),objectGuid,0);
            query.setCriteria(criteria);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // The SQL text is generated only for the log line.
            String teString = relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(query);
            reportLogger.log(Level.INFO, "teString :: "+ teString);
            dataSet = relationalAPI.executeQuery(query,connection);
            while(dataSet.next()) {
                fillResultData(dataSet, resultData, attributeLists);
                if(!objectClass.equalsIgnoreCase("o365User")){
                    // Data set columns are 1-based, so a key column at list index 2 is read with
                    // getValue(3).
                    Object uniqueIdStr = dataSet.getValue(columnList.indexOf(keyColumn2)+1);
                    Long uniqueId = new Long(uniqueIdStr.toString());
                    if (uniqueId != null) {
                        resultData.put(tableKey, uniqueId);
                    }
                    uniqueIdList.add(uniqueId);
                }

                //run only for relational types
                if (isRelationTypeExists) {
                    if (!o365LinkedAttributes.isEmpty() && objectClass.equalsIgnoreCase("o365User")) {
                        getRelationalValuesForAdExplorerO365(resultData, o365LinkedAttributes, objectGuid);
                    }
                    else if (!bitLockerMultiValAttr.isEmpty()) {
                        ADExplorerHandler.getBitLockerAttrVals(resultData, bitLockerMultiValAttr, domainName, objectGuid);
                    }
                    if (!linkedAttributes.isEmpty()) {
                        LinkedAttributesUtil.getLinkedAttribValues(CommonUtil.ADMIN_LOGIN_ID, resultData, linkedAttributes, uniqueIdList, true);
                    }
                    if (objectClass.equalsIgnoreCase("user") && !exchangeMultiValAttr.isEmpty()) {
                        ADExplorerHandler.getExchangeAttrVals(resultData,exchangeMultiValAttr,uniqueIdList);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
    * <p>Returns the attributes values and update it into the jsonobject. Non-relational attributes (and attribute 17348) are taken from the dataset; the excluded LAPS attribute ids are skipped.</p>
    * @param dataSet - dataset which contains the attribute values for the particular attribute which query formed from getValuesFromTable.
    * @param resultData - jsonobject to fill the attribute values
    * @param attributeLists - ArrayList of all attributes for a specific objectClass. Properties contains the specific attributes of a particular attributes
    */
    public void fillResultData(DataSet dataSet, JSONObject resultData, ArrayList attributeLists) {


        // Each plain attribute's value is stored under its ID as a string, with "-" for null. An
        // attribute with ID 42 on column NAME holding "x" yields "42":"x". Each attribute has its
        // own try, so one bad column does not stop the rest.
        if (attributeLists != null) {
            for (int i = 0; i < attributeLists.size(); i++) {

                try
                {
                    Properties attributeProperties = (Properties) attributeLists.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");

                    // Relational attributes are skipped except 17348, as are the listed IDs that
                    // other code fills.
                    if ((relationalType.intValue() != 1 || attributeId.intValue() == 17348)
                    && !attributeId.equals(17357) && !attributeId.equals(17358) && !attributeId.equals(17359) && !attributeId.equals(17360) && !attributeId.equals(17361) && !attributeId.equals(17362)
                    && !attributeId.equals(3103) && !attributeId.equals(3104) && !attributeId.equals(3055)
                    && !attributeId.equals(3050) && !attributeId.equals(3051) && !attributeId.equals(3052) && !attributeId.equals(3053) && !attributeId.equals(3054)) {

                        
                        String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                        
                        if (dataSet.getValue(columnName) != null) {
                            Object obj = (Object) dataSet.getValue(columnName);

                            resultData.put(Integer.toString(attributeId),obj);
                        }
                        else {
                            resultData.put(Integer.toString(attributeId),"-");
                        }
                    }   
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
    * <p>Returns the attribute values in customized UI value format, grouped by category. Each entry of the returned list is a list holding
    *    the category name followed by lists of at most two hashtables, each mapping a subcategory name to its values.</p>
    * @param attributeHash - hashtable contains the list of attributes associated with particular category. Attributes are obtained using ReportAttributeHandler.getADExplorerViewAttributes() API
    * @param categoryList - list of all categories
    * @param subCategoryLists - list of subcategories. For each category it belong to specific subcategories
    * @param resultData - jsonobject contains all attribute values
    * @param customerId - login id
    * @param terminalProps - terminal service values for particular user
    * @param adProps - AD properties
    * @param isFromNative - boolean value to check whether the attribute values obtained from AD(true) or ADSM database(false)
    */
     public ArrayList getUICustomizedValues(Hashtable attributeHash, ArrayList categoryList, Properties subCategoryLists, JSONObject resultData, Long customerId, Properties terminalProps, Properties adProps, boolean isFromNative, String domainName, AdventNetResourceBundle rb) {
        // Each entry is [categoryName, [h0, h1], [h2, h3], ...], where each h maps a sub category
        // name to its rows. Five sub categories give [name, [s0, s1], [s2, s3], [s4]].
        ArrayList objectPropList = new ArrayList();
        try {

            for (int j=0;j<categoryList.size();j++) {

                ArrayList dataList = new ArrayList();
                ArrayList subCategoryList = (ArrayList) subCategoryLists.get(categoryList.get(j));
                String categoryName= (String) categoryList.get(j);
                dataList.add(categoryName);
                ArrayList tempList = new ArrayList();
                for (int k=0;k<subCategoryList.size();k++) {
                    ArrayList exportData = null;
                    Properties subCategoryProp = (Properties) subCategoryList.get(k);
                    Integer categoryId= (Integer) subCategoryProp.get("CATEGORY_ID");
                    String subCategoryName = (String) subCategoryProp.get("CATEGORY_NAME");

                    // Native objects use getDataForExport on the live properties. Database objects
                    // use ADExplorerHandler with export and LAPS-password flags off.
                    if (isFromNative) {
                        exportData = getDataForExport(categoryName, subCategoryName, adProps, customerId);
                    } else {
                        exportData = ADExplorerHandler.getUICustomizedValues(categoryId, resultData, attributeHash, rb, customerId, terminalProps, domainName, false, false);
                    }
                    // Starts a new group of two before sub categories 2, 4 and so on.
                    if (k!=0 && k%2 == 0) {
                        dataList.add(tempList);
                        tempList = new ArrayList();
                    }
                    Hashtable ht = new Hashtable();
                    ht.clear();
                    ht.put(subCategoryName, exportData);
                    tempList.add(ht);
                }
                if (tempList.size() > 0) {
                    dataList.add(tempList);
                }
                objectPropList.add(dataList);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return objectPropList;
    }

	private void fillTabProperties(HttpServletRequest request, JSONObject responseObj, String objectClass, Long loginId, Long ntfsGenerationId, Long grpMembershipGenId,
			Long securityAclsCompletedGenId, boolean hasM365Object, String nodeClicked, ADMPAuthObject authObject, String domainName, boolean hasEntitleMentTab) {
		// Builds the JSON tab strip and each tab's child tabs. Properties and security are always
		// included. Entitlements or Objects is added depending on the class, and history when
		// permitted.
		ArrayList tabDisplayNames = new ArrayList();
		ArrayList tabDisplayIds = new ArrayList();
		ArrayList tabImages = new ArrayList();

		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		tabDisplayNames.add(rb.getString("admp.ad_explorer.view_props.heading.properties"));
		tabDisplayNames.add(rb.getString("admp.ad_explorer.view_props.heading.security"));
		tabDisplayIds.add("properties");
		tabDisplayIds.add("acls");
		tabImages.add("/images/properties_icon.gif");
		tabImages.add("/images/security_icon.gif");

		boolean isOu = false;

		// Non-container classes get the Entitlements tab only when getObjectViewTabDetails
		// prepared an entitlement table. OU-like classes get the Objects tab, and isOu then
		// switches the history check to OU scope.
		if (!(objectClass.equals("organizationalUnit") || objectClass.equalsIgnoreCase("container") || objectClass.equalsIgnoreCase("builtinDomain") || objectClass
				.equalsIgnoreCase("lostAndFound"))) {
			if (hasEntitleMentTab) {
				tabDisplayNames.add(rb.getString("admp.adexplorer.heading_entitlements"));
				tabDisplayIds.add("Entitlements");
				tabImages.add("/images/security_icon.gif");
			}
		} else {
			tabDisplayNames.add(rb.getString("admp.workflow.viewrequest.objects"));
			tabDisplayIds.add("Objects");
			tabImages.add("/images/security_icon.gif");
			isOu = true;
		}
		if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.HISTORY_TAB_ACTION_ID, authObject, isOu)) {
			tabDisplayNames.add(rb.getString("admp.auto.mgmt_profile.mgmt_profile.history"));
			tabDisplayIds.add("history");
			tabImages.add("/images/security_icon.gif");
		}

		ArrayList<Properties> tabList = new ArrayList<Properties>();
		Hashtable childTabHash = new Hashtable();
		ArrayList<Properties> childTabList = null;

		// Child tabs are keyed by parent tab ID in childTabHash. Parents without children map to
		// an empty list.
		for (int i = 0; i < tabDisplayNames.size(); i++) {
			Properties p = new Properties();
			childTabList = new ArrayList<Properties>();
			p.setProperty("displayName", (String) tabDisplayNames.get(i));
			p.setProperty("objectClass", objectClass);
			if (((String) tabDisplayIds.get(i)).equals("Entitlements")) {
				Properties childProp = null;
				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.GRP_ENTITILEMENT_TAB_ACTION_ID, authObject, false)) {
					childProp = new Properties();
					String genTime1 = "";

					childProp.put("DISPLAY_NAME", rb.getString("admp.common.attrib_disp_name.group_selection"));
					childProp.put("TAB_ID", "groupMemberShip");
					childProp.put("hasTitleDescription", true);

					if (objectClass.equalsIgnoreCase("user")) {
						childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_user_membership"));
					} else if (objectClass.equalsIgnoreCase("group")) {
						childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_group_membership"));
					}

					// The generated time is left blank when the generation ID is -1.
					if (!grpMembershipGenId.equals(-1L)) {
						Row row = ReportHandler.getGeneratedReportDetails(grpMembershipGenId, loginId);
						Long time = (Long) row.get("CREATION_TIME");
						genTime1 = DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
					}
					childProp.put("generatedTime", genTime1);

					childTabList.add(childProp);
				}

				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.NTFS_ENTITILEMENT_TAB_ACTION_ID, authObject, false)) {
					childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.subreports.heading.fsm"));
					childProp.put("TAB_ID", "permission");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_ntfs"));

					String genTime = "";
					if (!ntfsGenerationId.equals(-1L)) {
						Row row = ReportHandler.getGeneratedReportDetails(ntfsGenerationId, loginId);
						Long time = (Long) row.get("CREATION_TIME");
						genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
					}
					childProp.put("generatedTime", genTime);

					childTabList.add(childProp);
				}

				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.AD_SECURITY_ENTITILEMENT_TAB_ACTION_ID, authObject, false)) {
					childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.ad_explorer.view_props.common.heading.ad_object_permission"));
					childProp.put("TAB_ID", "securityacls");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_security"));

					String genTime = "";
					if (!securityAclsCompletedGenId.equals(-1L)) {
						Row row = ReportHandler.getGeneratedReportDetails(securityAclsCompletedGenId, loginId);
						Long time = (Long) row.get("CREATION_TIME");
						genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
					}
					childProp.put("generatedTime", genTime);

					childTabList.add(childProp);
				}
				if (hasM365Object && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.M365_ENTITILEMENT_TAB_ACTION_ID, authObject, false)) {
					childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.adexplorer.tab_heading.m365_entitlements"));
					childProp.put("TAB_ID", "m365Entitlements");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_ntfs"));
					childTabList.add(childProp);
				}
			}
			// Users get activeDirectory and o365 child tabs under properties.
			if (objectClass.equalsIgnoreCase("user")) {
				if (tabDisplayIds.get(i).toString().equalsIgnoreCase("properties")) {
					Properties childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.mgmt.fc_layout.common.active_directory"));
					childProp.put("TAB_ID", "activeDirectory");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_ntfs"));
					childTabList.add(childProp);

					childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.mgmt.fc_layout_title.text_o365"));
					childProp.put("TAB_ID", "o365");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_ntfs"));
					childTabList.add(childProp);
				}
			}
			p.setProperty("displayID", (String) tabDisplayIds.get(i));
			// Every tab except properties gets the padding style classes.
			if (!((String) tabDisplayIds.get(i)).equals("properties")) {
				p.setProperty("helperClass", "admp-pl-10 admp-pr-10");
			}
			p.setProperty("image", (String) tabImages.get(i));
			childTabHash.put(tabDisplayIds.get(i), childTabList);
			tabList.add(p);
		}
		responseObj.put("objectTabList", tabList);
		responseObj.put("childTabHash", childTabHash);
	}

	public void generateReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Starts a report generation for the whole domain and returns its generation ID at once,
		// so the client can poll getReportStatus.
		JSONObject responseObj = new JSONObject();
		String domainName = request.getParameter("domainName");
		if (!ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());

			// The report's listener class is named in its definition row and created by reflection
			// for the ADExplorer module.
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Row row = ReportHandler.getReportDetailsRow(reportId);
			String className = (String) row.get("CLASS_NAME");
			Class classToInvoke = Class.forName(className.trim());

			AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
			listener.setRb(rb);
			listener.init(row);
			listener.setReportModuleName("ADExplorer");
			listener.setOnClickText("");
			ArrayList containerList = new ArrayList();
			// The domain's DN is the only container searched.
			containerList.add(DomainHandler.getDomainDNName(domainName));

			Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(CommonUtil.ADMIN_LOGIN_ID);
			Hashtable dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");

			reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId);
			ReportFilterConfig rfconfig = new ReportFilterConfig();
			// Report 109 gets a groupMemberShip filter bound to this login. Report 957 runs with a
			// null filter config, which discards the generation type set just above.
			if (reportId.intValue() == 109) {
				rfconfig.setLoginId(loginId);
				rfconfig.initForAdExplorer("groupMemberShip");
			}
			rfconfig.setGenerationType(ReportHandler.ADEXPLORER_OBJECT_GENERATION);
			if (reportId.intValue() == 957) {
				rfconfig = null;
			}
			Long generationId = ReportController.getInstance().executeTask(containerList, dnDomainNameMap, null, null, rfconfig, listener);

			responseObj.put("generationId", generationId);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getReportStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String domainName = request.getParameter("domainName");
		JSONObject responseObj = new JSONObject();
		if (!ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		try {
			// IS_COMPLETED is true when no listener is registered for the generation. Otherwise
			// the listener's own state is reported.
			Long generationId = Long.parseLong(request.getParameter("generationId"));
			AbstractListener listener = ReportController.getInstance().getListener(generationId);
			responseObj.put("IS_COMPLETED", true);
			if (listener != null) {
				responseObj.put("IS_COMPLETED", listener.isCompleted());

			}
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fillAuditObjectProperties(String guid, Long loginId, AdventNetResourceBundle rb, JSONObject responseObj, String domainName) {
		// Collects the object's certification history, then current audit entries, then each
		// archived audit set, into a LinkedHashMap keyed by epoch-millisecond strings. The entries
		// are grouped by formatted date and written newest date first.
		Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
		String dateFormat = (String) dateTimeFormat.get("dateFormat");
		Format dateFormatter = new SimpleDateFormat(dateFormat);
		String timeFormat = (String) dateTimeFormat.get("timeFormat");
		Format timeFormatter = new SimpleDateFormat(timeFormat);
		HashMap historyMap = new LinkedHashMap();
		HDTAuditReportAction.getCertificationHistory(historyMap, guid, loginId, rb, timeFormatter, domainName);
		ArrayList<String> archiveTimeList = HDTAuditUtil.getAuditArchiveTimeDetails();
		HDTAuditReportAction.getauditProperties(historyMap, guid, loginId, rb, timeFormatter, domainName, null);
		if (archiveTimeList.size() > 0) {
			for (String archiveTime : archiveTimeList) {
				HDTAuditReportAction.getauditProperties(historyMap, guid, loginId, rb, timeFormatter, domainName, archiveTime);
			}
		}

		Iterator iterator = historyMap.keySet().iterator();
		// A TreeMap orders dates by their formatted text. For a day-first format that order
		// follows the day digits rather than the calendar.
		Map<String, JSONArray> availableDates = new TreeMap<String, JSONArray>();
		while (iterator.hasNext()) {
			String time = (String) iterator.next();
			String date = dateFormatter.format(new Date(Long.parseLong(time)));
			if (availableDates.get(date) == null) {
				availableDates.put(date, new JSONArray());
			}
			JSONArray dateArray = availableDates.get(date);
			dateArray.put(historyMap.get(time));
		}

		JSONArray returnArr = new JSONArray();
		Set<String> keys = availableDates.keySet();
		List<String> keyList = new ArrayList<String>(keys);
		// Walks the date keys from last to first.
		for (int j = keyList.size() - 1; j >= 0; j--) {
			String date = keyList.get(j);
			JSONObject returnObj = new JSONObject();
			returnObj.put("date", date);
			JSONArray dataArray = new JSONArray();
			JSONArray dateArray = availableDates.get(date);

			// Entries within a date are sorted by timeInLong, oldest first, and numbered from 0.
			dateArray = new JSONArray(IntStream.range(0, dateArray.length()).mapToObj(dateArray::getJSONObject).sorted(Comparator.comparingLong(obj -> obj.getLong("timeInLong")))
					.collect(Collectors.toList()));

			for (int i = 0; i < dateArray.length(); i++) {
				JSONObject temp = (JSONObject) dateArray.get(i);
				temp.put("index", i);
				// The same table layout settings are attached to every entry.
				JSONObject tableLayout = new JSONObject();
				tableLayout.put("enableScrollbar", true);
				tableLayout.put("applyfloatThead", true);
				tableLayout.put("reflowTHead", false);
				tableLayout.put("tableMaxHeight", 275);
				tableLayout.put("showToolbar", false);
				tableLayout.put("hasNavigate", false);
				tableLayout.put("isSingleOrMultiple", 0);
				temp.put("tableLayout", tableLayout);
				dataArray.put(temp);
			}
			returnObj.put("data", dataArray);
			returnArr.put(returnObj);
		}
		responseObj.put("history", returnArr);
	}

	private void getRelationalValuesForAdExplorerO365(JSONObject resultData, Hashtable<String, ArrayList<Properties>> o365LinkedAttributes, String o365ObjectId) {

		// Uses the first attribute definition stored for each key. memberOf gets group names
		// joined with "; ", or "-" when none; roles gets role names joined with ", ", or null when
		// none.
		Enumeration<String> attrEnum = o365LinkedAttributes.keys();
		while (attrEnum.hasMoreElements()) {
			String ldapKey = attrEnum.nextElement();
			Properties attrib = o365LinkedAttributes.get(ldapKey).get(0);
			if (ldapKey.equalsIgnoreCase("o365MemberOf")) {
				resultData.put(attrib.get("ATTRIB_ID").toString(), getO365MemberOf(o365ObjectId));
			} else if (ldapKey.equalsIgnoreCase("roles")) {
				resultData.put(attrib.get("ATTRIB_ID").toString(), getO365Roles(o365ObjectId));
			}
		}
	}

	private String getO365Roles(String o365ObjectId) {
		String result = null;
		try {
			// Joins role names with ", ", so roles A and B give "A, B". Returns null when no roles
			// are found or on error.
			StringBuilder stringBuilder = new StringBuilder();
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("O365AdminRoles"));
			query.addSelectColumn(Column.getColumn("O365AdminRoles", "HASH_ID"));
			query.addSelectColumn(Column.getColumn("O365AdminRoles", "ROLE_NAME"));
			query.setCriteria(new Criteria(Column.getColumn("O365AdminRoles", "MEMBER_OBJECT_ID"), o365ObjectId, 0));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("O365AdminRoles");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					if (stringBuilder.length() == 0) {
						stringBuilder.append(r.get("ROLE_NAME"));
					} else {
						stringBuilder.append(", " + r.get("ROLE_NAME"));
					}
				}
			}
			if (stringBuilder.length() > 0) {
				result = stringBuilder.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private String getO365MemberOf(String o365ObjectId) {
		String result = "-";
		try {
			// Joins group display names with "; " for groups whose membership rows pass the
			// IS_DELETED criterion. Returns "-" when none are found or on error.
			StringBuilder stringBuilder = new StringBuilder();
			Criteria crit = null;
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("O365Groups"));
			query.addJoin(new Join(Table.getTable("O365Groups"), Table.getTable("O365GroupMembers"), new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2));
			query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"));
			crit = new Criteria(Column.getColumn("O365GroupMembers", "OBJECT_ID"), o365ObjectId, 0);
			crit = crit.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, 0));
			query.setCriteria(crit);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("O365Groups");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					if (stringBuilder.length() == 0) {
						stringBuilder.append(r.get("DISPLAY_NAME"));
					} else {
						stringBuilder.append("; " + r.get("DISPLAY_NAME"));
					}
				}
			}
			if (stringBuilder.length() > 0) {
				result = stringBuilder.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private ArrayList<Properties> getColumnList(ArrayList skippedAttribList, String objectClass) {
		ArrayList<Properties> colList = new ArrayList<Properties>();
		// Flattens every category's attribute definitions for the class, then drops the skipped
		// IDs through skipO365AttribLists.
		try {
			Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes(objectClass);
			Enumeration e = hash.keys();
			while (e.hasMoreElements()) {
				Integer key = (Integer) e.nextElement();
				colList.addAll((ArrayList) hash.get(key));
			}
			ReportAttributeHandler.skipO365AttribLists(skippedAttribList, colList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return colList;
	}

    private ArrayList<Properties> getO365MemberOfTableData(String o365ObjectId, JSONObject tablePropObj, Boolean isCountQuery, Boolean refresh, String domainName) {
        Connection connection = null;
        DataSet dataSet = null;
        // Reads one cloud user's group memberships as Properties keyed by column name, with
        // optional search, sort by group display name, and paging. A count call reads all rows,
        // and the caller takes the list size.
        String searchText = null;
        Integer startIndex = -1;
        Integer range = 10;
        Boolean ascending = true;
        ArrayList<Properties> props = new ArrayList<>();
        
        try {
            // A refresh reruns the group members report and polls every 200 ms until it reports
            // completion, with no time limit. Count calls never refresh.
            if (refresh && !isCountQuery) {
                ArrayList<ReportsJob> reportsJobs = OMPIntegrationHandler.runO365Reports(new String[] {"GROUP_MEMBERS"}, domainName);             

                if (reportsJobs.size() > 0) {
                    ReportsJob reportsJob = reportsJobs.get(0);

                    // Wait until the group members report has finished refreshing
                    while (!reportsJob.isCompleted()) {
                        Thread.sleep(200);
                    }
                }
            }

            if (tablePropObj.has("searchText")) {
                searchText = tablePropObj.getString("searchText");
            }

            // startIndex stays -1 unless pageNavigateData is sent, and in that case no range is
            // applied at all.
            if (tablePropObj.has("pageNavigateData")) {
                JSONObject pageNavigateData = tablePropObj.getJSONObject("pageNavigateData");

                startIndex = pageNavigateData.getInt("startIndex");
                range = pageNavigateData.getInt("range");
            }
            
            if (tablePropObj.has("ascending")) {
                ascending = tablePropObj.getBoolean("ascending");
            }

            ArrayList skippedAttribList = new ArrayList<Integer>(Arrays.asList(new Integer[]{17001, 17004, 17005, 17009, 17011, 17017, 17350, 17017, 17348, 17351, 17352, 17353, 17354, 17355, 17356}));
            ArrayList<Properties> columnlist = getColumnList(skippedAttribList, "o365User");
            HashMap<String, String> searchColumns = new HashMap<>();

            searchColumns.put("DISPLAY_NAME", "O365Groups");
            searchColumns.put("EMAIL_ADDRESS", "O365Groups");
            searchColumns.put("MEMBER_DISPLAY_NAME", "O365GroupMembers");
            searchColumns.put("EMAIL_ADDRESS", "O365GroupMembers");

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));

            // Membership rows are joined to groups by GROUP_ID and to users by OBJECT_ID.
            query.addJoin(new Join(Table.getTable("O365GroupMembers"), Table.getTable("O365Groups"), new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, 2));
            query.addJoin(new Join(Table.getTable("O365GroupMembers"), Table.getTable("O365Users"), new String[] {"OBJECT_ID"}, new String[] {"OBJECT_ID"}, 2));

            query.addSelectColumn(Column.getColumn("O365GroupMembers", "HASH_ID"));
            query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));

            for (Properties col : columnlist) {
                Integer attribId = (Integer)col.get("ATTRIB_ID");

                // A column named GROUP_DISPLAY_NAME, for example, would be read from DISPLAY_NAME
                // and returned under its full name.
                if (!attribId.equals(17357) && !attribId.equals(17361)) {
                    query.addSelectColumn(Column.getColumn(col.getProperty("TABLE_NAME"), col.getProperty("ATTRIB_COLUMN_NAME")));
                }
                else {
                    // These attributes are selected from the column without its 6-character prefix, aliased to the full name
                    query.addSelectColumn(new Column(col.getProperty("TABLE_NAME"), col.getProperty("ATTRIB_COLUMN_NAME").substring(6), col.getProperty("ATTRIB_COLUMN_NAME")));
                }
            }

            Criteria crit = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), o365ObjectId, 0);

            crit = crit.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, 0));

            // Search text is wrapped in "*" and escaped, then matched against each search column
            // with the column criteria ORed together.
            if (searchText != null && !searchText.equals("")) {
                Criteria columnSearchCriteria = null;
                searchText = "*" + searchText + "*";
                searchText = DBUtil.escapeDBWildChars(searchText);

                for (String columnName : searchColumns.keySet()) {
                    String tableName = searchColumns.get(columnName);

                    if (columnSearchCriteria == null) {
                        columnSearchCriteria = new Criteria(Column.getColumn(tableName, columnName), searchText, 2);
                    }
                    else {
                        columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, columnName), searchText, 2));
                    }
                }
                crit = crit.and(columnSearchCriteria);
            }

            query.setCriteria(crit);
            query.addSortColumn(new SortColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"), ascending));
            
            // The range applies only to non-count calls that sent paging data.
            if (!isCountQuery && startIndex != -1) {
                query.setRange(new Range(startIndex, range));
            }
            
            RelationalAPI relAPI = RelationalAPI.getInstance();
            
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);

            // Values are read by their alias names. Empty values become "-", except IS_DISABLED,
            // which becomes "false".
            while (dataSet.next()) {
                Properties p = new Properties();

                for (Properties col : columnlist) {
                    String columnName = col.getProperty("ATTRIB_COLUMN_NAME");
                    String value = (String)dataSet.getValue(columnName);

                    if (columnName.equalsIgnoreCase("IS_DISABLED")) {
                        p.put(columnName, (value == null || value.isEmpty()) ? String.valueOf(false) : String.valueOf(value));
                    } 
                    else {
                        p.put(columnName, (value == null || value.isEmpty()) ? "-" : value);
                    }
                }
                props.add(p);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } 
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return props;
    }
}
