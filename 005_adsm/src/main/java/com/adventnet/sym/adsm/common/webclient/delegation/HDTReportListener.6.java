package com.adventnet.sym.adsm.common.webclient.delegation;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianGroupHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

public class HDTReportListener {
	private static String productHome = null;
	private static String basepath = null;

	AdventNetResourceBundle rb = null;

	/*
	 * Exports the help desk technician or help desk role report: gathers the data,
	 * lays out the report bands and writes the export through ReportExportUtil.
	 */
	public void exportReport(String reportFileName, String reportName, Integer reportId, String format, Long loginId, String selectedIdList,
			String searchText, String ascending, String sortColumn, AdventNetResourceBundle rb, HttpServletResponse response,
			HttpServletRequest request, HashMap inputs, DynaValidatorForm bean,Locale locale, String exportType) {
		try {

			ArrayList<HashMap> visibleColumnList = new ArrayList<HashMap>();
			ArrayList<HashMap>visibleColumns = new ArrayList<HashMap>();
			ArrayList printList = new ArrayList();

			Hashtable hdtList = new Hashtable();
			Hashtable hdtGroupList = new Hashtable();
			ArrayList<String> loginIds = new ArrayList<String>();
			ArrayList<String> groupIds = new ArrayList<String>();

			ArrayList rolesList = new ArrayList();
			Hashtable roleVsDetails = new Hashtable();
			ArrayList<Long> roleIds = new ArrayList<Long>();

			ArrayList resultList = new ArrayList();
			ArrayList<String> sheetNames = new ArrayList<String>();

			String subReportFileName = "";
			JasperReport jasperReport = null;
			boolean isHDT = true;
			boolean isFullNameSelected = false;
			boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
			JasperPrint jrPrintObject = null;
			int AddToPgNumber = 0;
			this.rb = rb;

			inputs.put("date", DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));
			inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputs.put("back", rb.getString("admp.deleg.hdt_deleg.hdt_export.back").toLowerCase());
			inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));

			// The server home property is used only when the product home property is unset;
			// report templates are resolved under webapps/adsm/jasperreports/jrxml of that
			// directory.
			productHome = System.getProperty("product.home");

			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}

			basepath = productHome + File.separator + "webapps" + File.separator + "adsm" + File.separator;
			reportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;

			if (exportType.equalsIgnoreCase("HelpDeskTechnician")) {
				isHDT = true;

				HashMap visibleNonVisibleMap = ColumnConfiguration.getCustomVisibleList("HelpDeskTechnician", loginId);

				visibleColumnList = (ArrayList<HashMap>) visibleNonVisibleMap.get("visibleList");
				HashMap statusMap = new HashMap();
				statusMap.put("COL_NAME", "STATUS");
				statusMap.put("COLUMN_NAME", rb.getString("admp.deleg.hdt_deleg.hdt_export.status"));
				statusMap.put("TABLE_NAME", "AaaAccountStatus");

				// The status column is always appended after the user's visible columns, so it is
				// exported even when not chosen in the column configuration.
				visibleColumnList.add(statusMap);

				ArrayList<HashMap> invisibleColumnList = (ArrayList<HashMap>) visibleNonVisibleMap.get("nonVisibleList");

				ArrayList<HashMap> totalColumnList = new ArrayList<HashMap>();

				// The fetch covers visible and hidden columns, while only the visible ones are
				// laid out as report columns.
				totalColumnList.addAll(visibleColumnList);
				totalColumnList.addAll(invisibleColumnList);

				String typeFilter = (String) request.getParameter("typeFilters");
				JSONObject filterObj = new JSONObject();
				if (request.getParameter("domainFilters") != null) {
					filterObj.put("domainFilter", request.getParameter("domainFilters"));
				}
				if (request.getParameter("statusFilters") != null) {
					filterObj.put("statusFilter", request.getParameter("statusFilters"));
				}

				String selectedUserList = "";
				String selectedGroupList = "";
				Boolean isGroupAvailable = true;
				Boolean isUserAvailable = true;

				// Selected entries come as "User_<id>" or "Group_<id>", separated by commas
				if (selectedIdList != null && !selectedIdList.isEmpty()) {
					isGroupAvailable = false;
					isUserAvailable = false;
					String[] selectedIdListArray = selectedIdList.split(",");
					for (String idList : selectedIdListArray) {
						// An entry without an underscore throws ArrayIndexOutOfBoundsException on
						// the second element, which ends the whole export in the catch below.
						String[] strListArray = idList.split("_");
						if (strListArray[0].equalsIgnoreCase("User")) {
							isUserAvailable = true;
							if (selectedUserList.length() == 0) {
								selectedUserList += strListArray[1];
							} else {
								selectedUserList += "," + strListArray[1];
							}
						} else if (strListArray[0].equalsIgnoreCase("Group")) {
							isGroupAvailable = true;
							if (selectedGroupList.length() == 0) {
								selectedGroupList += strListArray[1];
							} else {
								selectedGroupList += "," + strListArray[1];
							}

						}
					}
				}

				sheetNames.add(rb.getString("admp.deleg.hdt_deleg.hdt_export.title"));
				
				// A null type filter skips both the user and the group fetch, leaving the result
				// list empty.
				if (typeFilter != null && !typeFilter.equalsIgnoreCase("Group") && isUserAvailable) {
					hdtList = TechnicianHandler.getAvailableTechnicianForExport("HelpDeskUser", totalColumnList, selectedUserList, searchText, ascending,
							sortColumn, loginIds, filterObj);
					setDetailsListForExport(hdtList, resultList, sheetNames, visibleColumnList, loginIds);
				}
				if (typeFilter != null && !typeFilter.equalsIgnoreCase("User") && isGroupAvailable) {
					hdtGroupList = TechnicianGroupHandler.getAvailableTechnicianGroupForExport(totalColumnList, selectedGroupList, searchText, ascending,
							sortColumn, groupIds, filterObj);
					setDetailsListForExport(hdtGroupList, resultList, sheetNames, visibleColumnList, groupIds);
				}
				
				inputs.put("title", rb.getString("admp.deleg.hdt_deleg.hdt_export.title"));
				
				setColumnListForHDTDetails(visibleColumns);
				subReportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "HDTReportDetails.xml";
				// Only whether FULL_NAME is among the visible columns matters, so the scan stops
				// at the first match.
				for (int i = 0; i < visibleColumnList.size(); i++) {
					HashMap attributeProp = visibleColumnList.get(i);
					String columnName1 = (String) attributeProp.get("COL_NAME");
					if (columnName1.equalsIgnoreCase("FULL_NAME")) {
						isFullNameSelected = true;
						break;
					}
				}
			} else if (exportType.equalsIgnoreCase("HelpDeskRoles")) {
				isHDT = false;
				// For roles the form values, when a form is given, replace the search and sort
				// arguments passed in.
				if (bean != null) {
					searchText = (String) bean.get("searchText");
					ascending = ((Boolean) bean.get("sortOrder")).toString();
					sortColumn = (String) bean.get("sortColumn");
				}
				// A null or non-"true" ascending value parses as descending.
				rolesList = HelpDeskRoleHandler.getHelpDeskRolesList(0, 0, new Boolean(ascending), sortColumn, searchText);
				initColumnList(visibleColumnList);
				sheetNames.add(rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.title"));
				roleVsDetails = setDetailsForRoles(rolesList, visibleColumnList, resultList, sheetNames, roleIds);
				
				inputs.put("title", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.title"));
				
				setColumnListForRoleDetails(visibleColumns);
				subReportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "HDTRoles.xml";
			}

			// The row count is recorded before the empty check, so an export with no rows still
			// reports zero and still reaches the exporter below with an empty print list.
			setExportRowCount(resultList.size());
			if(!resultList.isEmpty()) {
			
				ReportJRRewindableDataSource dataSource = new ReportJRRewindableDataSource(resultList,
						showSerialNo, ReportExportUtil.STARTING_SERIAL_NUMBER);
	
				JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
				setPDFFontForTitleBand(format, jasperDesign, locale, loginId);
	
				boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
				// Formats other than pdf and html are filled without pagination, so page header
				// and footer bands would only add noise to a single continuous sheet.
				if (format.toLowerCase().indexOf("pdf") == -1 && format.toLowerCase().indexOf("html") == -1) {
					// For xlsx with the setting on, elements are removed from a copy of the
					// element array, so removing while iterating does not skip any, and each band
					// height is set to zero.
					if (format.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx) {
						JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
						JRElement[] elements = titleBand.getElements();
						for (int i = 0; i < elements.length; i++) {
							titleBand.removeElement((JRDesignElement) elements[i]);
						}
						titleBand.setHeight(0);
	
						JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
						elements = pageHeaderBand.getElements();
						for (int i = 0; i < elements.length; i++) {
							pageHeaderBand.removeElement((JRDesignElement) elements[i]);
						}
						pageHeaderBand.setHeight(0);
	
						JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
						elements = pageFooterBand.getElements();
						for (int i = 0; i < elements.length; i++) {
							pageFooterBand.removeElement((JRDesignElement) elements[i]);
						}
						pageFooterBand.setHeight(0);
					} else {
						// Other non-paged formats keep the title and header but get a zero-height
						// page footer in place of the designed one.
						JRDesignBand footerBand = new JRDesignBand();
						footerBand.setHeight(0); // Declaring height for the band as "0"
						jasperDesign.setPageFooter(footerBand);
					}
					inputs.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
				} else {
					inputs.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
				}
	
				JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
	
				/*
				 * To calculate the width of the columns and to add the columns to the table and
				 * to add the bands to the element
				 */
				Hashtable columnWidths = JRDesignUtil.calculateWidthForHDTReport(visibleColumnList);
				// An empty width table means no visible columns, so a no-data band is laid out in
				// place of the column bands.
				if (!columnWidths.isEmpty()) {
					
					JRDesignUtil.fillBandForHDTReport(columnWidths, jasperDesign, headerBand, detailBand, visibleColumnList, format, null, 0, rb, locale, isHDT,
							isFullNameSelected, showSerialNo, false, true, loginId);
				} else {
					JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
				}
	
				jasperReport = JasperCompileManager.compileReport(jasperDesign);
	
				DateTimeUtil.getFormatPatternsMap(loginId);
	
				// Fill the jasper report
				JasperPrint print = null;
				// With no column widths the report is filled without a data source and shows the
				// no-data band instead.
				if(!columnWidths.isEmpty()) {
				print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
				}else {
				print = JasperFillManager.fillReport(jasperReport,inputs);
				}
				// Each later print continues page numbering from this total, passed as
				// AddToPgNumber, so the summary report's pages must be counted before any detail
				// report is filled.
				AddToPgNumber += print.getPages().size();
				
				printList.add(print);
	
			JasperDesign jasperDes = JRXmlLoader.load(subReportFileName);
			setPDFFontForTitleBand(format, jasperDes, locale, loginId);
			JRDesignBand subHeaderBand = (JRDesignBand) jasperDes.getColumnHeader();
			JRDesignBand subDetailBand = (JRDesignBand) jasperDes.getDetail();
	
			// Only xlsx with the title-header setting on has its title and page header bands
			// stripped here; unlike the main report, this design keeps its page footer in that
			// case.
			if (format.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx) {
				JRDesignBand titleBand = (JRDesignBand) jasperDes.getTitle();
				JRElement[] elements = titleBand.getElements();
				for (int j = 0; j < elements.length; j++) {
					titleBand.removeElement((JRDesignElement) elements[j]);
				}
				titleBand.setHeight(0);
	
				JRDesignBand pageHeaderBand = (JRDesignBand) jasperDes.getPageHeader();
				elements = pageHeaderBand.getElements();
				for (int j = 0; j < elements.length; j++) {
					pageHeaderBand.removeElement((JRDesignElement) elements[j]);
				}
				pageHeaderBand.setHeight(0);
	
			}
			// The summary band is emptied and the page footer collapsed for xlsx, and for the
			// technician export when FULL_NAME is not a visible column.
			if(format.toLowerCase().indexOf("xlsx") != -1 || (isHDT && !isFullNameSelected) ) {
			JRDesignBand summarBand = (JRDesignBand) jasperDes.getSummary();
			JRElement[] elements = summarBand.getElements();
			for (int i = 0; i < elements.length; i++) {
				summarBand.removeElement((JRDesignElement) elements[i]);
			}
	
			JRDesignBand footerBand = new JRDesignBand();
			footerBand.setHeight(0); // Declaring height for the band as "0"
			jasperDes.setPageFooter(footerBand);
			}
			Hashtable columnWidth = JRDesignUtil.calculateWidthForHDTDetails(visibleColumns);
	
			JRDesignUtil.fillBandForHDTReport(columnWidth, jasperDes, subHeaderBand, subDetailBand, visibleColumns, format,null,0,rb,locale,isHDT,isFullNameSelected,false,true,false,loginId);
	
			JasperReport jasperRep = JasperCompileManager.compileReport(jasperDes);
	
			ArrayList detailsList = new ArrayList();
			if (exportType.equalsIgnoreCase("HelpDeskTechnician")) {
	
				fillDetailsForHDTExport(hdtList, detailsList, loginIds, "User");
				fillDetailsForHDTExport(hdtGroupList, detailsList, groupIds, "Group");
			} else if (exportType.equalsIgnoreCase("HelpDeskRoles")) {
	
				fillDetailsForRolesExport(roleVsDetails, detailsList, roleIds);
	
			}
	
			for (int i = 0; i < detailsList.size(); i++) {
				Hashtable details = (Hashtable) detailsList.get(i);
	
				ArrayList techList = (ArrayList) details.get("detailsList");
				HashMap input = (HashMap) details.get("inputs");
				// Each detail's own inputs are merged into the shared map, so keys from an earlier
				// detail stay in place unless a later one overwrites them.
				inputs.putAll(input);
	
				// AddToPgNumber is reset on every pass so each detail report starts its page
				// numbers after all pages already produced; with a 3-page summary and a 2-page
				// first detail, the second detail starts after page 5.
				inputs.put("AddToPgNumber", AddToPgNumber);
				// Details with no rows produce no print, so they add no pages and no entry to the
				// print list.
				if (!techList.isEmpty()) {
	
					ReportJRRewindableDataSource dataSrc = new ReportJRRewindableDataSource(techList);
					JasperPrint jrPrint = JasperFillManager.fillReport(jasperRep, inputs, dataSrc);
					AddToPgNumber += jrPrint.getPages().size();
					printList.add(jrPrint);
				}
			}
			}
			// The report file name argument is reused here for the download name, after it was
			// used as the template path.
			reportFileName = getFormattedFileName(reportName);
			String[] sheetNamesArray = new String[sheetNames.size()];
			sheetNamesArray = sheetNames.toArray(sheetNamesArray);
			ReportExportUtil.exportReporter(format, printList, reportFileName, response, request, locale, sheetNamesArray, loginId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
