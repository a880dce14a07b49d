package com.adventnet.sym.adsm.adviewer.webclient;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADExplorerConstants;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ObjectJRDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.SubReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ObjectPropertiesAction extends DispatchAction
{
	static Logger reportLogger = Logger.getLogger("ReportLogger");

	public void exportADExplorerData(HttpServletRequest request,HttpServletResponse response,String domainName,Long loginId,String reportType,String guid,String objectClass,String objectName,String nodeClicked,JSONObject tablePropsData,boolean hasGAppsConfigured,boolean hasEntitlements,boolean isLapsSettingsConfigured)
	{
		try
		{
			String productHome = System.getProperty("product.home");
			// server.home is used only when product.home is not set. The temp result_data path
			// below is built from whichever one is found.
			if(productHome == null){ productHome = System.getProperty("server.home"); }
			JSONObject tableProp = null;
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			Map inputParams = new HashMap();
			inputParams.put("loginId",loginId);
			inputParams.put("Page",rb.getString( "admp.reports_export.pagefooter.page" ));
			String categoryObjectClass = objectClass;
			
			boolean getDataFromNative = false;
			// Any class outside this list is rendered with the "container" layout. Of those, only
			// builtinDomain and container still load their properties from the DB. Every other
			// class takes its values from the session's object-properties cache (see
			// getDataFromNative below).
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
			// LAPS passwords go into the export for the admin login, or for anyone when
			// ALLOW_LAPS_PWD_EXPORT is "true". A missing parameter counts as false.
			boolean allowLAPSPwdExport = CommonUtil.ADMIN_LOGIN_ID.equals(loginId) || (allowLAPSPwdExportStr != null && Boolean.parseBoolean(allowLAPSPwdExportStr));
			if(objectClass.equalsIgnoreCase("computer"))
			{
				fillWindowsLapsDetailsIfPresent(windowsLapsResults, domainName, loginId, objectName, allowLAPSPwdExport);
			}
			// optBoolean gives false when the key is absent, so non-computer objects and computers
			// without Windows LAPS data both take the non-LAPS headings.
			Boolean isWindowsLapsPresent = windowsLapsResults.optBoolean("isWindowsLapsPresent");
			
			ArrayList mainHeading = getMainHeadingData(categoryObjectClass, null, hasGAppsConfigured, isLapsSettingsConfigured, isWindowsLapsPresent);
			Properties subHeading =  getSubHeadingData(mainHeading,categoryObjectClass, hasGAppsConfigured, isLapsSettingsConfigured, isWindowsLapsPresent);
			Hashtable hash  = ReportAttributeHandler.getInstance().getADExplorerViewAttributes(categoryObjectClass);
			JSONObject resultData = new JSONObject();
			if(!getDataFromNative) {
				getObjectPropertiesFromDB(hash, mainHeading, subHeading, objectClass, guid, resultData, domainName);
			}
			if(objectClass.equalsIgnoreCase("user"))
			{
				getM365Data(hash, mainHeading, subHeading, domainName, guid, loginId, resultData, hasGAppsConfigured, isLapsSettingsConfigured);
			}
			// The security section is added after the category headings, so it prints after them.
			// The helpers called below receive mainHeading and may add their own sections after
			// it, which sets the page order of the export.
			mainHeading.add("admp.ad_explorer.view_props.common.heading.security_details");
			ArrayList objectOUsDetailsList = new ArrayList();
			ArrayList<Properties> oUsAttributes = new ArrayList<Properties>();
			if(objectClass.equalsIgnoreCase("organizationalUnit") || objectClass.equalsIgnoreCase("container") || objectClass.equalsIgnoreCase("builtinDomain")){
				getOUObjectData(objectOUsDetailsList, oUsAttributes, mainHeading, guid, domainName, loginId, authObject, true, tablePropsData);
			}
			ArrayList fsmAttributes = new ArrayList();
			ArrayList fsmPermissionList = new ArrayList();
			Hashtable<String,ArrayList<String>> keyVsHierarchyValue = new Hashtable<String,ArrayList<String>>();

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
			// This merge must run before the heading loop, because getUICustomizedValues reads
			// resultData there. Moving it later would drop the LAPS values from the export.
			if(isWindowsLapsPresent && !windowsLapsResults.isEmpty()) {
				JSONUtil.mergeJSONObject(resultData, windowsLapsResults);
			}
			ArrayList list=new ArrayList();
			String basepath = productHome + File.separator +"temp"+File.separator+"result_data"+File.separator;
			JRSwapFileVirtualizer virtualizer = null;
			String basepathForFile = request.getSession().getServletContext().getRealPath("/");
			String jasperDir = basepathForFile + "jasperreports" + File.separator+"jasper"+File.separator;
			// Swap file in the jasper directory with 1024-byte blocks, growing 100 blocks at a
			// time. The virtualizer keeps up to 50 pages in memory and owns the swap file (true),
			// so large exports spill to disk.
			JRSwapFile swapFile = new JRSwapFile(jasperDir, 1024, 100);
			virtualizer = new JRSwapFileVirtualizer(50, swapFile, true);
			String reportFileName=basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+"MasterReportDesign.xml";
			String reportName = "ADExplorerReport";
			String type = request.getParameter("type");
			ArrayList attributelist = new ArrayList();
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
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName); // This will load your .jrxml file into JasperDesign
			jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(reportName));
			// Add the common properties such as font.
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign,locale,loginId);
			JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();

			JasperReport jasperReport = null;
			int AddToPgNumber = 0;
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.domain_name"));
			inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.exported_at"));
			inputParams.put("Page",rb.getString( "admp.reports_export.pagefooter.page" ));

			inputParams.put("REPORT_VIRTUALIZER", virtualizer);
			inputParams.put("desc", domainName);

			Date date = new Date();

			String genTime = DateTimeUtil.getDateFormat(loginId).format(date);
			inputParams.put("date", genTime);

			ArrayList subReportsList = getSubreportDetails();
			
			ArrayList securityAttributeList = getSecurityAttributes();
			
			int pageColumnWidth = 0;
			ArrayList securityList = new ArrayList();
			Hashtable hashValue = DomainInfoCache.getInstance().getObjectACLs();
			// ACLs are cached per HTTP session id. When nothing is cached yet, getAcls fills the
			// cache and the list is read again. If it is still absent, securityList stays null for
			// the security section.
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
			hashValue = DomainInfoCache.getInstance().getUserTerminalProps();
			Properties userTerminalProps = (Properties)hashValue.get(request.getSession().getId());
			Properties adCacheProps = null;
			if(getDataFromNative)
			{
				 hashValue = DomainInfoCache.getInstance().getObjectProperties();
				 adCacheProps = (Properties)hashValue.get(request.getSession().getId());
			}
			// Each main heading becomes its own filled .jrprint file. The master design is
			// reloaded at the end of every pass, so one heading's bands never carry into the next.
			for(int j =0;j<mainHeading.size();j++)
			{
				// The fixed sections (security, OU objects, FSM, ACLs, group membership, M365
				// groups) always have exactly one subreport. Only the DB-driven headings take
				// their count from subHeading.
				int subHeadingSize = 1;
				boolean getDataFromDB = false;
				ArrayList subHeadingArray = new ArrayList();
				Properties subHeadingProp = new Properties();
				ArrayList t = new ArrayList();
				columnWidths = new Hashtable();
				list=new ArrayList();
				// Each t list starts with the translated heading, followed by that section's data.
				// The FSM, ACL and group sections also add a hierarchy map and the GUID key name
				// its rows are grouped by, and group membership adds the multi-value SIDs as well.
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
					t.add("OBJECT_GUID");

				}
				else if(((String)mainHeading.get(j)).equalsIgnoreCase("admp.ad_explorer.view_props.common.heading.ad_object_permission"))
				{
					subHeadingProp.put("CATEGORY_NAME", "securityAclsDetails");
					subHeadingArray.add(subHeadingProp);
					t.add(rb.getString("admp.ad_explorer.view_props.common.heading.ad_object_permission")); //NO OUTPUTFORMAT
					t.add(securityAclsList);
					t.add(keyVsAceHierarchyValue);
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
					// This cast assumes every remaining heading has an entry in subHeading. A
					// heading without one would throw here and end the whole export in the catch
					// below.
					subHeadingArray = (ArrayList)subHeading.get(mainHeading.get(j));
					subHeadingSize = subHeadingArray.size();
					String mainheadvalue = rb.getString((String)mainHeading.get(j));
					t.add(mainheadvalue);
					getDataFromDB = true;
				}

				for(int i=0;i<subHeadingSize;i++)
				{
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
						// The key suffix is the subheading index, so the i-th subreport finds its
						// rows under "exportArray"+i.
						ht.put("exportArray"+i,exportData);
						t.add(ht);
					}
					// Every subreport uses the first entry of the subreport list. Its
					// ATTRIBUTE_LIST and SUBREPORT_DESIGN are overwritten on each pass, so the
					// master band sees the values from the last subheading processed.
					Properties prop = (Properties)subReportsList.get(0);

					String subReportId = String.valueOf(1);
					Properties subCategoryProp = (Properties)subHeadingArray.get(i);
					String name = (String)subCategoryProp.get("CATEGORY_NAME");

					String subreportFileName = (String)prop.get("FILE_NAME");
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
					// The compiled subreport file is named after the category, so categories with
					// the same name share and overwrite one .jasper file.
					String jasperFile = basepathForFile + "jasperreports" + File.separator+"jasper"+File.separator+name+".jasper"; 
					JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);
					JRDesignBand hBand = (JRDesignBand)subJasperDesign.getColumnHeader();
					JRDesignBand dBand = (JRDesignBand)subJasperDesign.getDetail();
					subJasperDesign.setName(name);					
					ArrayList subAttributeList = getSubReportAttributes(subReportId);
					
					// The fixed sections replace the generic subreport attributes with the column
					// lists built by their own data helpers.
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
					// FIXED_EXPORT_WIDTH matches case-insensitively. Any other value, or no value,
					// keeps the design's own column width.
					if(fixedExportWidth != null && (fixedExportWidth.equalsIgnoreCase("TRUE")))
					{
						pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);
					}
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
						// The keys are attribute ids mapped to column widths. Sections not listed
						// here fall back to the two generic columns in the else branch.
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
					// columnWidths is reset only once per main heading, so a "maxColumnWidth"
					// entry left by an earlier subreport of the same heading is picked up here. It
					// is removed first so it is not counted as a column.
					Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
			        if(widthValue != null)
			        {
			        	// Example: a maximum width of 500 with 4 remaining columns gives 500 +
			        	// (4+1)*2 = 510 for the column width and 570 for the page width.
			        	pageColumnWidth = (widthValue.intValue() + ((columnWidths.size()+1) * 2 )); // 2 -> two pixel difference between two columns
						subJasperDesign.setColumnWidth(pageColumnWidth);
						subJasperDesign.setPageWidth(pageColumnWidth + 60);
			        }
					JRDesignUtil.fillObjectBandSubReport(columnWidths,subJasperDesign,hBand,dBand,subAttributeList,reportType,rb,loginId,locale,subReportFile,heading,name);

					prop.put("ATTRIBUTE_LIST",subAttributeList);
					prop.put("SUBREPORT_DESIGN",subJasperDesign);
					JasperCompileManager.compileReportToFile(subJasperDesign,jasperFile);

				}
				list.add(t);
				// This running page offset lets page numbers continue across the separate prints.
				// For example, if the first print has 3 pages, the second one's footer starts
				// counting after 3.
				inputParams.put("AddToPgNumber",AddToPgNumber);
				JRDesignUtil.fillObjectBand(columnWidths,jasperDesign,headerBand, detailBand, attributelist, reportType,rb,loginId,locale,subReportsList,subHeadingSize,subHeadingArray);
				ObjectJRDataSource dataSource1 = new ObjectJRDataSource(list);
				jasperReport = JasperCompileManager.compileReport(jasperDesign);
				JasperFillManager.fillReportToFile(jasperReport,basepath+"NTFSJrPrint-"+currentJrPrintNo+".jrprint",inputParams,dataSource1);
				printNameList.add(basepath+"NTFSJrPrint-"+currentJrPrintNo+".jrprint");
				// The stored entry is read back as a JasperPrint to add its page count to the
				// offset before the next heading is filled.
				JasperPrint printObj = (JasperPrint)printNameList.get(currentJrPrintNo);
				AddToPgNumber = AddToPgNumber + printObj.getPages().size();
				currentJrPrintNo++;
				if(dataSource !=null)
				{
					dataSource = null;
				}
				jasperDesign = JRXmlLoader.load(reportFileName);
				jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(reportName));
				JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
				JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign,locale,loginId);
				headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
				detailBand = (JRDesignBand)jasperDesign.getDetail();

			}
			// From here on reportFileName holds the download base name, not the design path.
			reportFileName = "ADMPReport";
			request.setAttribute("reportFileName",reportFileName);
			{
				// The format is chosen by a case-insensitive substring match, so any type
				// containing "pdf", "html" or "xlsx" selects that exporter, checked in that order.
				// Anything else only logs and writes no report.
				if (reportType.toLowerCase().indexOf("pdf") != -1)
				{
					// The response is reset before the PDF is written so nothing buffered earlier
					// ends up in the file.
					response.reset();
					String password = PasswordUtil.getExportFilePassword(loginId);
					ReportExporter exporter = new ReportExporter(reportType, password);
					exporter.exportAsPdfWithHugeData (printNameList, reportFileName, response, locale, loginId);
				}
				else if (reportType.toLowerCase().indexOf("html") != -1)
				{
					String password = PasswordUtil.getExportFilePassword(loginId);
					ReportExporter exporter = new ReportExporter(reportType, password);
					reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : "+reportFileName);
					// A "print" request passes false to the HTML exporter. Every other HTML
					// request passes true.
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
			if( PrivacyHandler.getInstance().isExportAuditEnabled() ) {
				// The audited file name is the base name joined to reportType. This audit also
				// runs when the type was unrecognized and nothing was exported.
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_explorer", "admp.deleg.hdt_deleg.cre_role.action_name.ad_explorer", 6000, "-", Boolean.FALSE, (reportFileName + "." + reportType), reportType.toLowerCase(), "-", 1);
			}
		}
		catch(Exception e)
		{
			// Failures are only printed. The caller gets no error, and a partially written
			// response is sent as it stands.
			e.printStackTrace();
		}
	}
}
