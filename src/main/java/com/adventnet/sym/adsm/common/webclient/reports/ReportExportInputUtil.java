/*
 * Builds the summary section that goes with an exported report: a table of selected domains with
 * an object count for each, and a table of selected input objects with their counts. Counts come
 * from a count query that ReportResultUtil.getCountSQ builds from the combined criteria and
 * DBUtil.getCount runs. The Jasper variants load a JRXML design, size it and pass
 * JRDesignUtil.fillSummarySubreport two parallel lists, one of column specs and one of row lists,
 * so index i of one describes index i of the other. The PDF variants hand the same pairing to
 * ReportsPdfExporter and return its page count. Shorter overloads fill in defaults such as a
 * "default" view, empty member text and null criteria, and each worker prints exceptions rather
 * than throwing them.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.export.pdf.ReportsPdfExporter;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Stateless holder of static helpers; nothing is shared between calls except the lists and maps
 * that callers pass in and that the methods change in place.
 */
public class ReportExportInputUtil 
{
	public static JasperPrint insertSummaryReport(String reportFilePath,String strutsHome,String fillReportName,Long scheduleId,Integer maxWidth,Map inputParams,AbstractListener listener,String extn,Long sessionUserID,ReportReqParams rrp,ReportFilterConfig rfc,Criteria reportFilterCriteria,Criteria reportColumnCriteria,ArrayList tables,AdventNetResourceBundle adventNetResourceBundle,Locale locale,boolean isLogoRequired)
	{
			// Delegates with no precomputed input list, so the full method loads the inputs itself
			// from the generation.
			return ReportExportInputUtil.insertSummaryReport(reportFilePath,strutsHome,fillReportName,scheduleId,maxWidth,inputParams,listener,extn,sessionUserID,rrp,rfc,reportFilterCriteria,reportColumnCriteria,tables,adventNetResourceBundle,locale,isLogoRequired,null);
	}

	public static JasperPrint insertSummaryReport(String reportFilePath,String strutsHome,String fillReportName,Long scheduleId,Integer maxWidth,Map inputParams,AbstractListener listener,String extn,Long sessionUserId,ReportReqParams rrp,ReportFilterConfig rfc,Criteria reportFilterCriteria,Criteria reportColumnCriteria,ArrayList tables,AdventNetResourceBundle adventNetResourceBundle,Locale locale,boolean isLogoRequired,ArrayList inputDetails)
	{
		// Supplies the plain defaults: no member text, no member criteria map, and the "default"
		// view, which leaves the VIEW_TYPE column out.
		return insertSummaryReport(reportFilePath,strutsHome,fillReportName,scheduleId,maxWidth,inputParams,listener,extn,sessionUserId,rrp,rfc,reportFilterCriteria,reportColumnCriteria,tables,adventNetResourceBundle,locale,isLogoRequired,inputDetails,"",null,"default");
	}                              
	
	public static JasperPrint insertSummaryReport(String reportFilePath,String strutsHome,String fillReportName,Long scheduleId,Integer maxWidth,Map inputParams,AbstractListener listener,String extn,Long sessionUserId,ReportReqParams rrp,ReportFilterConfig rfc,Criteria reportFilterCriteria,Criteria reportColumnCriteria,ArrayList tables,AdventNetResourceBundle adventNetResourceBundle,Locale locale,boolean isLogoRequired,ArrayList inputDetails,String memberOfOrMembers,HashMap memberBasedCriteriaMap,String viewOf)
	{
		// Adds a null database filter criterion, so only the report filter and column criteria
		// narrow the counts.
		return insertSummaryReport(reportFilePath,strutsHome,fillReportName,scheduleId,maxWidth,inputParams,listener,extn,sessionUserId,rrp,rfc,reportFilterCriteria,reportColumnCriteria,null,tables,adventNetResourceBundle,locale,isLogoRequired,inputDetails,memberOfOrMembers,memberBasedCriteriaMap,viewOf);
	}
	
	public static JasperPrint insertSummaryReport(String reportFilePath,String strutsHome,String fillReportName,Long scheduleId,Integer maxWidth,Map inputParams,AbstractListener listener,String extn,Long sessionUserId,ReportReqParams rrp,ReportFilterConfig rfc,Criteria reportFilterCriteria,Criteria reportColumnCriteria,Criteria dbFilterCriteria,ArrayList tables,AdventNetResourceBundle adventNetResourceBundle,Locale locale,boolean isLogoRequired,ArrayList inputDetails,String memberOfOrMembers,HashMap memberBasedCriteriaMap,String viewOf)
	{
		System.getProperty("product.home");
		// Starts as an empty print, not null, so callers get an empty JasperPrint when the summary
		// is switched off, no section has rows, or an exception is caught.
		JasperPrint print = new JasperPrint();
		Integer []objects = new Integer []{new Integer(803),new Integer(954),new Integer(958),new Integer(957)};
		// Report IDs in this list skip the selected-domains section entirely; the selected-objects
		// section is decided separately below.
		List<Integer> excludeList = Arrays.asList(objects); //List of reports which need not have the selected domain section.
		try
		{
			// A view type stored in the filter config overrides the viewOf argument. That value
			// decides whether the VIEW_TYPE column is added and is also passed down into every
			// count query.
			if(rfc != null && rfc.getViewType() != null){
				viewOf = rfc.getViewType();
			}
			
			JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);
			// The page is kept 60 units wider than the column, so a maxWidth of 800 gives a column
			// width of 800 and a page width of 860.
			if(maxWidth != null) {
				jasperDesign.setColumnWidth(maxWidth);
				jasperDesign.setPageWidth(maxWidth+60);
			}
			
			if(isLogoRequired){
				// The logo goes into inputParams before filling, because fillSummarySubreport
				// receives the same map.
				ReportExportUtil.addLogoToInputParams(jasperDesign,inputParams);
			}
			// Each section adds its column list here and its row list to inputReportDetails at the
			// same time, which keeps the two lists index-aligned for the subreport filler.
			ArrayList <ArrayList<Hashtable>>subReportDetails = new ArrayList <ArrayList<Hashtable>>();
			ArrayList <Hashtable> domainColumns = new ArrayList<Hashtable>();
			ArrayList <Hashtable> inputColumns = new ArrayList<Hashtable>();
			// A column spec pairs a localized header under "columnName" with "fieldName", the key
			// read from each row Hashtable when the row is filled.
			Hashtable inputColumn = new Hashtable();
			inputColumn.put("columnName",adventNetResourceBundle.getString("admp.reports.export.selected_domains"));
			inputColumn.put("fieldName","DOMAIN_NAME");
			domainColumns.add(inputColumn);
			inputColumn = new Hashtable();
			inputColumn.put("columnName",adventNetResourceBundle.getString("admp.reports.export.object_count"));
			inputColumn.put("fieldName","count");
			domainColumns.add(inputColumn);
			// The VIEW_TYPE column is only added for a non-default view; updateDomainObjectCount
			// puts a VIEW_TYPE value into its rows under the same condition, so specs and rows
			// stay consistent.
			if(!viewOf.equalsIgnoreCase("default")){
				inputColumn = new Hashtable();
				inputColumn.put("columnName",adventNetResourceBundle.getString("admp.reports.group_reports.drop_down.view_type"));
				inputColumn.put("fieldName","VIEW_TYPE");
				domainColumns.add(inputColumn);
			}
			inputColumn = new Hashtable();
			inputColumn.put("columnName",adventNetResourceBundle.getString("admp.reports.export.selected_objects"));
			inputColumn.put("fieldName","INPUT_NAME");
			inputColumns.add(inputColumn);
			inputColumn = new Hashtable();
			inputColumn.put("columnName",adventNetResourceBundle.getString("admp.reports.export.object_count"));
			inputColumn.put("fieldName","count");
			inputColumns.add(inputColumn);
			String au_table = "ADSMReportDomainDetails";
			String [] au_columns = new String [] {"DOMAIN_NAME"};
			// The generation ID ties the domain list, the input list and the count queries to one
			// report run.
			Long generationId = listener.getGenerationId();
			ArrayList result = null;
			
			// The whole summary depends on this flag; when it is false nothing is filled and the
			// empty print from above is returned.
			boolean isSummary = JRFieldDesignUtil.getShowSummary();
			if(isSummary) 
			{
				ArrayList inputReportDetails = new ArrayList();
				Hashtable listenerProps = listener.getProperties();
				Integer reportId = listener.getReportId();
				if(!excludeList.contains(reportId)){
					// Risk reports take their own branch. O365 report IDs build a single row from
					// the tenant ID and an O365 object count and add it directly, leaving result
					// null so the shared domain block below is skipped. Other risk reports load
					// domain names for the generation.
					if(inputParams.containsKey("module") && inputParams.get("module").equals("riskReport")){
						if(RiskReportUtil.O365_RISK_REPORT_IDS.contains(reportId)){
							ArrayList <Hashtable <String,Object>>  result1 = new ArrayList <Hashtable <String,Object>>();//For O365
							String o365DomainName = (String) inputParams.get("o365TenantId");
							Long o365DomainId = (Long) inputParams.get("o365DomainId");
							Integer objectsCount = O365RiskReportUtil.getO365ObjectsCount(reportId,o365DomainId, Boolean.TRUE, reportColumnCriteria);
							Hashtable <String,Object> columnsValues = new Hashtable<String,Object>();	
							columnsValues.put("count", objectsCount);
							columnsValues.put("DOMAIN_NAME", o365DomainName);
							result1.add(columnsValues);
							inputReportDetails.add(result1);
							subReportDetails.add(domainColumns);
						}else{
							result = RiskReportUtil.getRiskDomainNamesByGenerationId(generationId);
						}
					}else{
						// An unscheduled run reads the domain names recorded for the generation; a
						// scheduled run uses the domains configured on the schedule.
						if(scheduleId == null) 
						{
							result = ListenerUtil.getInputDetails(au_table, generationId, au_columns);
						}
						else
						{
							result = SchedulerUtil.getSchedulerDomains(scheduleId);
						}
					}
					if(result != null && !result.isEmpty())
					{
						
						// Here result holds domain name Strings. It is replaced by a new list of
						// row Hashtables carrying DOMAIN_NAME and count, plus VIEW_TYPE for a
						// non-default view.
						result = updateDomainObjectCount(result,(String)listenerProps.get("baseTableName"),(String)listenerProps.get("resultTableName"),generationId,(String)listenerProps.get("tableKey"),listener,rfc,reportFilterCriteria,reportColumnCriteria,dbFilterCriteria,tables,memberOfOrMembers,memberBasedCriteriaMap, viewOf,adventNetResourceBundle);
						inputReportDetails.add(result);
						subReportDetails.add(domainColumns);
					}
				}
				// Report IDs in this second list get no selected-objects section, even when input
				// details were passed in.
				ArrayList<Integer> exRepIdForDomainSummary = new ArrayList<Integer>(Arrays.asList(520, 523, 522, 21, 12, 13, 6, 8, 9, 24, 7, 14,
						111, 113, 112, 211, 207, 212, 905, 904, 903, 702, 703, 25, 26, 213, 201, 1, 527, 529)); //Reports for which the selected objects section is left out of the summary.
				if(!exRepIdForDomainSummary.contains(reportId))
				{
					if(inputDetails == null)
					{
						// The input list is only loaded when the caller did not supply one, so a
						// caller-supplied list is used as given.
						inputDetails = ReportResultInputUtil.getInputList(generationId,listener.getReportId(),rfc);
					}
					if(inputDetails != null && !inputDetails.isEmpty())
					{
						// Counts are written into each input Hashtable in place under "count", so
						// the same list object is then added as the section's rows.
						updateInputObjectCount(inputDetails,(String)listenerProps.get("resultTableName"),generationId,(String)listenerProps.get("tableKey"),reportFilterCriteria,reportColumnCriteria,dbFilterCriteria,tables,rfc,viewOf,memberOfOrMembers,memberBasedCriteriaMap);
						inputReportDetails.add(inputDetails);
						subReportDetails.add(inputColumns);
					}
				}
				
				// The subreport is only filled when at least one section produced rows;
				// "DomainSummary" names the subreport used for both sections.
				if(!inputReportDetails.isEmpty())
				{
					print = JRDesignUtil.fillSummarySubreport(jasperDesign,strutsHome,inputParams,subReportDetails,"DomainSummary",fillReportName,inputReportDetails,extn,sessionUserId,adventNetResourceBundle,locale);
				}
			}
		}
		catch (Exception ex) 
		{
			// Failures are printed and swallowed; print is only reassigned by the final fill, so
			// it is either the empty print or a fully filled one.
			ex.printStackTrace();
		}
		return print;
	}
	
	/**
	 * Variant for precomputed inputs with only the selected-objects section. The listener computes
	 * the counts using the Properties specs in subReportDetails, and the encoded logo is added.
	 * Unlike the fuller variant, it returns null when the summary is off, there is no input, or an
	 * exception occurs.
	 */
	public static JasperPrint insertSummaryReport(String reportFilePath,String strutsHome,String fillReportName,Integer maxWidth,Map inputParams,AbstractListener listener,String extn,Long sessionUserId,AdventNetResourceBundle adventNetResourceBundle,Locale locale,boolean isLogoRequired,ArrayList inputDetails,ArrayList <Properties>subReportDetails)
	{
		System.getProperty("product.home");
		JasperPrint print = null;
		Integer []objects = new Integer []{new Integer(803),new Integer(954),new Integer(958),new Integer(957)};
		Arrays.asList(objects);
		try
		{
			JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);
			if(maxWidth != null) {
				jasperDesign.setColumnWidth(maxWidth);
				jasperDesign.setPageWidth(maxWidth+60);
			}
			
			if(isLogoRequired){
				ReportExportUtil.addEncodedLogoToInputParams(jasperDesign,inputParams);
			}
			// These Jasper column specs are kept apart from the Properties list in
			// subReportDetails, which is only passed to the listener.
			ArrayList <ArrayList<Hashtable>>subReportDetails1 = new ArrayList <ArrayList<Hashtable>>();
			ArrayList <Hashtable> inputColumns = new ArrayList<Hashtable>();
			Hashtable inputColumn = new Hashtable();
			inputColumn = new Hashtable();
			inputColumn.put("columnName",adventNetResourceBundle.getString("admp.reports.export.selected_objects"));
			inputColumn.put("fieldName","INPUT_NAME");
			inputColumns.add(inputColumn);
			inputColumn = new Hashtable();
			inputColumn.put("columnName",adventNetResourceBundle.getString("admp.reports.export.object_count"));
			inputColumn.put("fieldName","count");
			inputColumns.add(inputColumn);
			
			boolean isSummary = JRFieldDesignUtil.getShowSummary();
			if(isSummary) 
			{
				ArrayList inputReportDetails = new ArrayList();
				if(inputDetails != null && !inputDetails.isEmpty())
				{
					// Counting is left to the listener instead of this class's query-based
					// updateInputObjectCount, and the same list is then added as the rows.
					listener.updateInputObjectCount(inputDetails,subReportDetails);
					inputReportDetails.add(inputDetails);
					subReportDetails1.add(inputColumns);
				}
					
				
				if(!inputReportDetails.isEmpty())
				{
					print = JRDesignUtil.fillSummarySubreport(jasperDesign,strutsHome,inputParams,subReportDetails1,"DomainSummary",fillReportName,inputReportDetails,extn,sessionUserId,adventNetResourceBundle,locale);
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return print;
	}
	
	/**
	 * PDF counterpart of the precomputed-input variant. It needs no JRXML design, writes the
	 * widths into inputParams for ReportsPdfExporter and returns its page count, or 0 when there
	 * are no inputs or an exception occurs.
	 */
	public static int getSummaryPDFReport(String fillReportName,Integer maxWidth,Map inputParams,AbstractListener listener,boolean isLogoRequired,ArrayList input,ArrayList <Properties>subReportDetails)
	{
		int pageCount = 0;
		
		try
		{
			System.getProperty("product.home");
			// The defaults keep the same 60-unit gap as the Jasper path: page 595 and column 535,
			// or for a maxWidth of 700, column 700 and page 760.
			int width = 595;
			int pageWidth = 535;
			if(maxWidth != null) {
				pageWidth = maxWidth;
				width = maxWidth+60;
			}
			new Hashtable();
				// These entries are written into the caller's map, so they stay there after the
				// call.
				inputParams.put("pageColumnWidth",pageWidth);			
				inputParams.put("pageWidth",width);
			
			ArrayList <ArrayList<Properties>>subReportDetails1 = new ArrayList <ArrayList<Properties>>();
			ArrayList <Properties> inputColumns = new ArrayList<Properties>();
			Properties inputColumn = new Properties();
			inputColumn = new Properties();
			// The PDF specs carry the resource key itself under ATTRIB_DISP_NAME, while the Jasper
			// path resolves the header text through the bundle first.
			inputColumn.put("ATTRIB_DISP_NAME","admp.reports.export.selected_objects");
			inputColumn.put("ATTRIB_COLUMN_NAME","INPUT_NAME");
			inputColumns.add(inputColumn);
			inputColumn = new Properties();
			inputColumn.put("ATTRIB_DISP_NAME","admp.reports.export.object_count");
			inputColumn.put("ATTRIB_COLUMN_NAME","count");
			inputColumns.add(inputColumn);
						
				ArrayList inputReportDetails = new ArrayList();
				if(input != null && !input.isEmpty())
				{
					listener.updateInputObjectCount(input,subReportDetails);
					inputReportDetails.add(input);
					subReportDetails1.add(inputColumns);
				}
					
				
				if(!inputReportDetails.isEmpty())
				{
					ReportsPdfExporter reportsPdfExporter = new ReportsPdfExporter(fillReportName);
					pageCount = reportsPdfExporter.fillSummaryReport(inputParams,subReportDetails1,inputReportDetails);
				}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return pageCount;
	}
	
	public static int getSummaryPDFReport(String fillReportName,Long scheduleId,Integer maxWidth,Map inputParams,AbstractListener listener,ReportReqParams rrp,ReportFilterConfig rfc,Criteria reportFilterCriteria,Criteria reportColumnCriteria,ArrayList tables,boolean isLogoRequired)
	{
		// Delegates with no precomputed input list, so the inputs are loaded from the generation.
		return getSummaryPDFReport(fillReportName,scheduleId,maxWidth,inputParams,listener,rrp,rfc,reportFilterCriteria,reportColumnCriteria,tables,isLogoRequired,null);
	}
	
	/**
	 * PDF counterpart of the main Jasper method. The domain section follows the same exclusion and
	 * scheduled or unscheduled lookup, with no risk-report branch. The selected-objects section
	 * has no second exclusion list, so it is attempted for every report. Returns the exporter's
	 * page count, or 0.
	 */
	public static int getSummaryPDFReport(String fillReportName,Long scheduleId,Integer maxWidth,Map inputParams,AbstractListener listener,ReportReqParams rrp,ReportFilterConfig rfc,Criteria reportFilterCriteria,Criteria reportColumnCriteria,ArrayList tables,boolean isLogoRequired,ArrayList inputDetails)
	{
		int pageCount = 0;
		
		try
		{
			System.getProperty("product.home");
			Integer []objects = new Integer []{new Integer(803),new Integer(954),new Integer(958),new Integer(957)};
			List<Integer> excludeList = Arrays.asList(objects); //List of reports which need not have the selected domain section.
			int width = 595;
			int pageWidth = 535;
			if(maxWidth != null) {
				pageWidth = maxWidth;
				width = maxWidth+60;
			}
			new Hashtable();
				// The width entries go into the caller's map before any section is built, even
				// when no section ends up with rows.
				inputParams.put("pageColumnWidth",pageWidth);			
				inputParams.put("pageWidth",width);
			
			ArrayList <ArrayList<Properties>>subReportDetails = new ArrayList <ArrayList<Properties>>();
			ArrayList <Properties> domainColumns = new ArrayList<Properties>();
			ArrayList <Properties> inputColumns = new ArrayList<Properties>();
			Properties inputColumn = new Properties();
			inputColumn.put("ATTRIB_DISP_NAME","admp.reports.export.selected_domains");
			inputColumn.put("ATTRIB_COLUMN_NAME","DOMAIN_NAME");
			domainColumns.add(inputColumn);
			inputColumn = new Properties();
			inputColumn.put("ATTRIB_DISP_NAME","admp.reports.export.object_count");
			inputColumn.put("ATTRIB_COLUMN_NAME","count");
			domainColumns.add(inputColumn);
			inputColumn = new Properties();
			inputColumn.put("ATTRIB_DISP_NAME","admp.reports.export.selected_objects");
			inputColumn.put("ATTRIB_COLUMN_NAME","INPUT_NAME");
			inputColumns.add(inputColumn);
			inputColumn = new Properties();
			inputColumn.put("ATTRIB_DISP_NAME","admp.reports.export.object_count");
			inputColumn.put("ATTRIB_COLUMN_NAME","count");
			inputColumns.add(inputColumn);
			String au_table = "ADSMReportDomainDetails";
			String [] au_columns = new String [] {"DOMAIN_NAME"};
			Long generationId = listener.getGenerationId();
			ArrayList result = null;
			
				ArrayList inputReportDetails = new ArrayList();
				Hashtable listenerProps = listener.getProperties();
				Integer reportId = listener.getReportId();
				if(!excludeList.contains(reportId)){
					if(scheduleId == null) 
					{
						result = ListenerUtil.getInputDetails(au_table, generationId, au_columns);
					}
					else
					{
						result = SchedulerUtil.getSchedulerDomains(scheduleId);
					}
					if(result != null && !result.isEmpty())
					{
						
						// The bundle is fetched here only because updateDomainObjectCount takes
						// one; with the "default" view passed below, no VIEW_TYPE value is added,
						// which matches the two domain column specs built above.
						AdventNetResourceBundle adventNetResourceBundle = ResourceBundleMgr.getInstance().getBundle();
						result = updateDomainObjectCount(result,(String)listenerProps.get("baseTableName"),(String)listenerProps.get("resultTableName"),generationId,(String)listenerProps.get("tableKey"),listener,rfc,reportFilterCriteria,reportColumnCriteria, tables, "", null, "default", adventNetResourceBundle);
						inputReportDetails.add(result);
						subReportDetails.add(domainColumns);
					}
				}
					if(inputDetails == null)
					{
						inputDetails = ReportResultInputUtil.getInputList(generationId,listener.getReportId(),rfc);
					}
					if(inputDetails != null && !inputDetails.isEmpty())
					{
						// The eight-argument overload counts with no database filter criterion and
						// the "default" view.
						updateInputObjectCount(inputDetails,(String)listenerProps.get("resultTableName"),generationId,(String)listenerProps.get("tableKey"),reportFilterCriteria,reportColumnCriteria,tables,rfc);
						inputReportDetails.add(inputDetails);
						subReportDetails.add(inputColumns);
					}
				
				
				// Sections are index-aligned as in the Jasper path; the exporter is only created
				// when there is something to render.
				if(!inputReportDetails.isEmpty())
				{
					ReportsPdfExporter reportsPdfExporter = new ReportsPdfExporter(fillReportName);
					pageCount = reportsPdfExporter.fillSummaryReport(inputParams,subReportDetails,inputReportDetails);
				}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return pageCount;
	}
	
	/**
	 * Fills the "ObjectSummary" subreport from rows the caller has already built; each row must
	 * have OBJECT_NAME and count keys to match the two column specs. Returns an empty print when
	 * the summary is off or result is null or empty.
	 */
	public static JasperPrint insertSummaryReport(ArrayList result,String reportFilePath,String strutsHome,String fillReportName,Integer maxWidth,Map inputParams,String extn,Long sessionUserId,AdventNetResourceBundle adventNetResourceBundle,Locale locale,boolean isLogoRequired)
	{
		System.getProperty("product.home");
		JasperPrint print = new JasperPrint();
		try
		{
			JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);
			if(maxWidth != null) {
				jasperDesign.setColumnWidth(maxWidth);
				jasperDesign.setPageWidth(maxWidth+60);
			}
			
			if(isLogoRequired){
				ReportExportUtil.addEncodedLogoToInputParams(jasperDesign,inputParams);
			}
			ArrayList <ArrayList<Hashtable>>subReportDetails = new ArrayList <ArrayList<Hashtable>>();
			ArrayList <Hashtable> objectColumns = new ArrayList<Hashtable>();
			Hashtable objectColumn = new Hashtable();
			objectColumn = new Hashtable();
			objectColumn.put("columnName",adventNetResourceBundle.getString("admp.reports.export.selected_objects"));
			objectColumn.put("fieldName","OBJECT_NAME");
			objectColumns.add(objectColumn);
			objectColumn = new Hashtable();
			objectColumn.put("columnName",adventNetResourceBundle.getString("admp.reports.export.object_count"));
			objectColumn.put("fieldName","count");
			objectColumns.add(objectColumn);
			
			boolean isSummary = JRFieldDesignUtil.getShowSummary();
			if(isSummary) 
			{
				ArrayList reportDetails = new ArrayList();
				
				if(result != null && !result.isEmpty())
				{
					reportDetails.add(result);
					subReportDetails.add(objectColumns);
				}
					
				
				if(!reportDetails.isEmpty())
				{
					print = JRDesignUtil.fillSummarySubreport(jasperDesign,strutsHome,inputParams,subReportDetails,"ObjectSummary",fillReportName,reportDetails,extn,sessionUserId,adventNetResourceBundle,locale);
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return print;		
	}
	
	public static void updateInputObjectCount(ArrayList inputDetails,String resultTableName,Long generationId,String tableKey,Criteria reportFilterCriteria,Criteria reportColumnCriteria,ArrayList sqlTables)
	{
		// Delegates without a filter config.
		ReportExportInputUtil.updateInputObjectCount(inputDetails,resultTableName,generationId,tableKey,reportFilterCriteria,reportColumnCriteria,sqlTables,null);
	}
	
	public static void updateInputObjectCount(ArrayList inputDetails,String resultTableName,Long generationId,String tableKey,Criteria reportFilterCriteria,Criteria reportColumnCriteria,ArrayList sqlTables,ReportFilterConfig rfc)
	{
		// Delegates with no database filter criterion, the "default" view, empty member text and
		// no member criteria map.
		ReportExportInputUtil.updateInputObjectCount(inputDetails,resultTableName,generationId,tableKey,reportFilterCriteria,reportColumnCriteria,null,sqlTables,rfc,"default","",null);
	}
	
	/**
	 * For each input Hashtable, builds a count query and stores the row count under "count" in
	 * that same Hashtable. If an exception stops the loop, the entries after the failing one keep
	 * no count.
	 */
	public static void updateInputObjectCount(ArrayList inputDetails,String resultTableName,Long generationId,String tableKey,Criteria reportFilterCriteria,Criteria reportColumnCriteria,Criteria dbFilterCriteria,ArrayList sqlTables,ReportFilterConfig rfc,String viewOf,String memberOfOrMembers,HashMap memberBasedCriteriaMap)
	{
		try {
			Boolean useTableName = false;
			// When the handler says to use a table name, the table for this generation replaces
			// resultTableName and UNIQUE_ID becomes the key; getCountSQ then gets a null
			// generation ID, so the swapped table alone scopes the count.
			if(ReportHandler.useTableName(resultTableName)){
				resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
				useTableName = true;
				tableKey = "UNIQUE_ID";
			}
	               
			for(int i=0;i<inputDetails.size();i++)
			{
				Hashtable inputTable = (Hashtable)inputDetails.get(i);
				Long inputId = (Long)inputTable.get("INPUT_ID");
				// The tableKey column is only a default. A per-input criterion exists only when
				// the result table has an INPUT_ID column; without one, countCriteria stays null
				// and every input gets the same count from the shared criteria alone.
				Column column = Column.getColumn(resultTableName,tableKey);
				Criteria countCriteria = null;
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(resultTableName);
				List lstColumn = td.getColumnNames();
				if(lstColumn != null && lstColumn.contains("INPUT_ID")){
					column = Column.getColumn(resultTableName,"INPUT_ID");
					countCriteria = new Criteria(column,inputId,0);
				}
				Criteria tempCriteria = null;
				// The report filter and column criteria are ANDed when both exist, either one is
				// used alone, and none is used when both are null.
				if(reportFilterCriteria == null)
				{
					tempCriteria = reportColumnCriteria != null ? reportColumnCriteria : null;
				}
				else
				{
					tempCriteria = reportColumnCriteria != null ? reportFilterCriteria.and(reportColumnCriteria) : reportFilterCriteria;
				}
				if(tempCriteria != null)
				{
					// Shared criteria are ANDed onto the per-input criterion, and the database
					// filter is added last; with input I, filter F, column C and database filter D
					// the result is I AND (F AND C) AND D.
					if(countCriteria != null)
					{
						countCriteria = countCriteria.and(tempCriteria);
					}
					else
					{
						countCriteria = tempCriteria;
					}
				}
				
				if(dbFilterCriteria != null)
				{
					if(countCriteria == null)
					{
						countCriteria = dbFilterCriteria;
					}
					else
					{
						countCriteria = countCriteria.and(dbFilterCriteria);
					}
				}
				SelectQuery countQuery = null;
				// The generation ID is only passed when the table was not swapped, mirroring the
				// switch above.
				if(useTableName){
					countQuery = ReportResultUtil.getCountSQ(countCriteria, null,resultTableName, null, sqlTables, tableKey, rfc, Boolean.FALSE,memberOfOrMembers,memberBasedCriteriaMap,viewOf);
				}else{
					countQuery = ReportResultUtil.getCountSQ(countCriteria,generationId,resultTableName, null, sqlTables, tableKey, rfc, Boolean.FALSE,memberOfOrMembers,memberBasedCriteriaMap,viewOf);
				}
				Integer count = DBUtil.getCount(countQuery);
				// Put straight into the caller's Hashtable, so the caller's list carries the
				// counts with no return value.
				inputTable.put("count",count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Delegates with no database filter criterion.
	 */
	public static ArrayList updateDomainObjectCount(ArrayList result,String baseTableName,String resultTableName,Long generationId,String tableKey,AbstractListener listener,ReportFilterConfig rfc,Criteria reportFilterCriteria,Criteria reportColumnCriteria,ArrayList sqlTables,String memberOfOrMembers,HashMap memberBasedCriteriaMap,String viewOf,AdventNetResourceBundle adventNetResourceBundle)
	{
		 return updateDomainObjectCount(result, baseTableName, resultTableName, generationId, tableKey, listener, rfc, reportFilterCriteria, reportColumnCriteria, null, sqlTables, memberOfOrMembers, memberBasedCriteriaMap, viewOf,adventNetResourceBundle);
	}
	/**
	 * Turns a list of domain name Strings into a new list of row Hashtables with DOMAIN_NAME and
	 * count, and VIEW_TYPE for a non-default view. On an exception it returns the rows built so
	 * far. sqlTables belongs to the caller and is changed in place.
	 */
	public static ArrayList updateDomainObjectCount(ArrayList result,String baseTableName,String resultTableName,Long generationId,String tableKey,AbstractListener listener,ReportFilterConfig rfc,Criteria reportFilterCriteria,Criteria reportColumnCriteria,Criteria dbFilterCriteria,ArrayList sqlTables,String memberOfOrMembers,HashMap memberBasedCriteriaMap,String viewOf,AdventNetResourceBundle adventNetResourceBundle)
	{
		ArrayList updatedResult = new ArrayList();
		try {
			Boolean useTableName = false;
			// Same table swap as for inputs, but tableKey is left as it is; the swapped case
			// passes UNIQUE_ID directly to getCountSQ below.
			if(ReportHandler.useTableName(resultTableName)){
				resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
				useTableName = true;
			}
			for(int i=0;i<result.size();i++)
			{	
				Hashtable resultTable = new Hashtable();
				String domainName =(String) result.get(i);
				// By default a domain is matched on the base table's DOMAIN_NAME. Specific report
				// IDs replace this: 520 matches on ADSMGPODetails, 529 matches on GPO_DOMAIN_NAME,
				// the AllGPOLinksReportListener ID drops the domain criterion so every domain gets
				// the same count, and 522 adds an ADSMGPOLinks condition when the generation has
				// no input.
				Criteria domainNameCriteria = new Criteria(Column.getColumn(baseTableName,"DOMAIN_NAME"),domainName,0);
				Criteria tempCriteria = null;
				Integer reportId = listener.getReportId();
				if(reportId.intValue() == 520){
					// The extra table is added to the caller's list only once, so later domains
					// and later calls see it already present.
					if(!sqlTables.contains("ADSMGPODetails"))	{	sqlTables.add("ADSMGPODetails"); }
					domainNameCriteria = new Criteria(Column.getColumn("ADSMGPODetails","DOMAIN_NAME"),domainName,0);
				}
				else if(reportId.intValue() == 522 && !ReportResultUtil.isInputAvailable(generationId)){
					domainNameCriteria = domainNameCriteria.and(new Criteria(Column.getColumn("ADSMGPOLinks","GPO_LINK_OBJECT"),"-",1));
					sqlTables.add("ADSMGPOLinks");
				}else if(reportId.intValue() == AllGPOLinksReportListener.REPORT_ID)
				{
					domainNameCriteria= null;
				}
				else if(reportId.intValue()== 529)
				{
					domainNameCriteria= new Criteria(Column.getColumn(baseTableName,"GPO_DOMAIN_NAME"),domainName, 0);
				}
				
				// Report filter and column criteria are merged as in updateInputObjectCount, then
				// ANDed onto the domain criterion, or used alone when that criterion was dropped.
				if(reportFilterCriteria == null)
				{
					tempCriteria = reportColumnCriteria != null ? reportColumnCriteria : null;
				}
				else
				{
					tempCriteria = reportColumnCriteria != null ? reportFilterCriteria.and(reportColumnCriteria) : reportFilterCriteria;
				}
				if(tempCriteria != null)
				{
					if(domainNameCriteria == null)
					{
						domainNameCriteria = tempCriteria;
					}
					else
					{
						domainNameCriteria = domainNameCriteria.and(tempCriteria);
					}
				}
				if(dbFilterCriteria != null)
				{
					if(domainNameCriteria == null)
					{
						domainNameCriteria = dbFilterCriteria;
					}
					else
					{
						domainNameCriteria = domainNameCriteria.and(dbFilterCriteria);
					}
				}
				
				// The base table is put at the front of the table list when missing, so it is
				// first in the list handed to getCountSQ.
				if(!sqlTables.contains(baseTableName)){
					sqlTables.add(0, baseTableName);
				}
				if(listener != null)
				{
					// The listener may rewrite the combined criterion for its multi-DC filtering,
					// using the generation and the filter config.
					domainNameCriteria = listener.getMultiDCReportFilterCriteria(domainNameCriteria, generationId, rfc);
				}
				
				// Report 24 also needs ADSMUserAccountDetails in the query; it is added only when
				// missing.
				if(reportId.intValue() == 24) {
					if(!sqlTables.contains("ADSMUserAccountDetails")) {
						sqlTables.add("ADSMUserAccountDetails");
					}
				}
				SelectQuery countQuery = null;
				if(useTableName){
					countQuery = ReportResultUtil.getCountSQ(domainNameCriteria, null,resultTableName, null, sqlTables, "UNIQUE_ID", rfc, Boolean.FALSE,memberOfOrMembers,memberBasedCriteriaMap,viewOf);
				}else{
					countQuery = ReportResultUtil.getCountSQ(domainNameCriteria, generationId,resultTableName, null, sqlTables, tableKey, rfc, Boolean.FALSE,memberOfOrMembers,memberBasedCriteriaMap,viewOf);
				}
				RelationalAPI relapi = RelationalAPI.getInstance();
				// The generated SQL for every domain's count query goes to standard output.
				System.out.println("$$$$ CountQuery In reportExportInputUtil.updateDOmainObject "+relapi.getSelectSQL(countQuery));
				Integer count = DBUtil.getCount(countQuery);
				resultTable.put("DOMAIN_NAME",domainName);
				resultTable.put("count",count);
				
				// A non-default view labels the row with localized text: "member", in any case,
				// picks the members-view key, and any other non-default value picks the
				// member-of-view key.
				if(!viewOf.equalsIgnoreCase("default")){
					String viewType = "admp.reports.group_reports.drop_down.view_type.member_of_view";
					if("member".equalsIgnoreCase(viewOf)){
						viewType = "admp.reports.group_reports.drop_down.view_type.members_view";
					}
					resultTable.put("VIEW_TYPE", adventNetResourceBundle.getString(viewType));
				}
				
				updatedResult.add(resultTable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updatedResult;
	}

}
