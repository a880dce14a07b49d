package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ListUserDataProvider;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkExecuteFormAction extends DispatchAction
{
    /**
     * Starts a new run holding only the objects that did not succeed. It loads their first page
     * into the request for the objects list view. Errors are printed, and the same view is still
     * returned.
     */
    public ActionForward getUnSucceededObjectsList(final ActionMapping mapping,
            final ActionForm form, final HttpServletRequest request,
            final HttpServletResponse response)
    {
        try
        {
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
                    .getBundle(request);

            final Long loginId = ClientUtil.getSessionLoginId(request);

            final FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil
                    .getBulkExecuteFormBean(request);

            fcBulkExecuteFormBean.initIMgmtListener();

            // The old creation id must be read before a new one is assigned. The objects that did
            // not succeed are copied from the old id to the new one.
            final Long oldObjectCreationId = fcBulkExecuteFormBean
                    .getObjectCreationId();

            fcBulkExecuteFormBean
                    .setObjectCreationId(FcExecuteFormFlow.getNewObjectCreationId());

            final Long objectCreationId = fcBulkExecuteFormBean
                    .getObjectCreationId();

            FcExecuteFormFlow.reInsertUnSucceededObjects(fcBulkExecuteFormBean,
                    oldObjectCreationId, objectCreationId,
                    fcBulkExecuteFormBean.getTemplateCategoryId());

            fcBulkExecuteFormBean.setTotalCount(FcLayoutViewHandler
                    .getBulkObjectDetailsTotalCount(objectCreationId));

            fcBulkExecuteFormBean.setStartIndex(1);

            final JSONArray objectDetailsArray = FcBulkExecuteFormFlow
                    .getObjectDetails(fcBulkExecuteFormBean, objectCreationId,
                            fcBulkExecuteFormBean.getTemplateCategoryId(),
                            fcBulkExecuteFormBean.getDomainName(), loginId, rb,
                            fcBulkExecuteFormBean.getStartIndex(),
                            fcBulkExecuteFormBean.getRange(),
                            "VALIDATION_STATUS_MESSAGE", request,
                            fcBulkExecuteFormBean.getActionId(),
                            !fcBulkExecuteFormBean.getIsWorkFlowMode(),
                            fcBulkExecuteFormBean.getDPValues());

            final JSONObject columnsList = fcBulkExecuteFormBean
                    .getColumnsList();

            FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray,
                    columnsList);

            final JSONArray objectsList = FcExecuteFormFlow
                    .getValuesList(objectDetailsArray, rb);

            // The end index is inclusive. For example, a start of 1 with 25 rows gives an end of
            // 25. An empty list gives 0, one below the start.
            fcBulkExecuteFormBean
                    .setEndIndex(objectsList.length()
                            + fcBulkExecuteFormBean.getStartIndex() - 1);
            request.setAttribute("objectsList", objectsList);

            final ArrayList sortedColumnsList = FcBulkExecuteFormFlow
                    .sortColumnsList(fcBulkExecuteFormBean.getColumnsList());

            FcBulkExecuteFormFlow.removeNonValueColumnNames(
                    fcBulkExecuteFormBean, sortedColumnsList, objectsList);

            fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
            request.setAttribute("sortedColumnsList", sortedColumnsList);
            request.setAttribute("searchCritLdapNames",
                    fcBulkExecuteFormBean.getSearchCritLdapNames());

            final boolean isModification = fcBulkExecuteFormBean.getIsModification();
            if(isModification)
            {
                request.setAttribute("isImportAndValidate", String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
                request.setAttribute("isModification", "true");
            }
        }
        catch (final Exception exception)
        {
            exception.printStackTrace();
        }

        return mapping.findForward("objectsList");
    }

    /**
     * Exports the bulk management status as a report of the requested type, using labels from the
     * request's resource bundle.
     */
    public ActionForward exportBulkLayoutMgmtStatus(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    {
        String tile = "printStatusPage";
        try
        {

            final Long loginId = ClientUtil.getSessionLoginId(request);

            final FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            
            final String domainName = fcBulkExecuteFormBean.getDomainName();
            // When OU selection is hidden, the container shows as "-".
            String containerName = "";
            if(fcBulkExecuteFormBean.isOUSelectionVisible())
            {
                containerName = fcBulkExecuteFormBean.getCommonContainerName();
            }
            else
            {
                containerName = "-";
            }
        	
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String reportType = request.getParameter("reportType");
            if (reportType == null)
            {
                reportType = "";
            }

            String basepath = request.getSession().getServletContext().getRealPath("/");
            String reportFileName = basepath + "jasper" + File.separator + "UserCreationStatus.jasper";
            Map inputParams = new HashMap();
            inputParams.put("domainName", domainName);
            inputParams.put("domainText", rb.getString("admp.common.text.domain"));

            // The container is left out of the report parameters for management modifications.
            if(!fcBulkExecuteFormBean.getIsMgmtModification())
            {
                inputParams.put("containerName", containerName);
                inputParams.put("containerText", rb.getString("admp.common.text.container"));
            }
            // OU and computer categories reuse the user-name, logon-name and password slots for
            // name, description and managed-by labels.
            if ((fcBulkExecuteFormBean.getTemplateCategoryId()
                    .compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) != 0)
                    && (fcBulkExecuteFormBean.getTemplateCategoryId()
                            .compareTo(
                                    FcExecuteActionConstants.computerCreationTemplateCategoryId) != 0))
            {
                inputParams.put("userNameText",
                        rb.getString("admp.common.attrib_disp_name.user_name"));
                inputParams.put("logonNameText",
                        rb.getString("admp.common.attrib_disp_name.logon_name"));
                inputParams.put("passwordText",
                        rb.getString("admp.common.attrib_disp_name.password"));
            }
            else
            {
                inputParams.put("userNameText", rb.getString("admp.common.attrib_disp_name.name"));
                inputParams.put("logonNameText",
                        rb.getString("admp.common.attrib_disp_name.desc"));
                inputParams.put("passwordText",
                        rb.getString("admp.common.attrib_disp_name.managed_by"));
            }

            inputParams.put("statusText", rb.getString("admp.common.text.status"));
            inputParams.put("loginId", loginId);
            inputParams.put("requestTypeText", rb.getString("admp.deleg.hdt_deleg.hdt_export.action_name"));
            inputParams.put("requestType",
                    rb.getString(getActionName(fcBulkExecuteFormBean)));

            ArrayList list = new ArrayList();
            // The user-creation category reads its status through the bulk-creation layout view.
            // Other categories read it by creation id only.
            if (fcBulkExecuteFormBean.getTemplateCategoryId()
                    .compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)
            {
                list = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(
                        FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, fcBulkExecuteFormBean
                                .getObjectCreationId(),
                        null, rb);
            }
            else
            {
                list = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(
                        fcBulkExecuteFormBean.getObjectCreationId(),rb);
            }
            exportResults(reportFileName, reportType, list, inputParams, request, response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A "printStatus" request shows the print page. Any other request returns null, because
        // the export has already written the response.
        String type = request.getParameter("type");
        if (type != null && type.equals("printStatus"))
        {
            return mapping.findForward(tile);
        }
        return null;

    }
    
    public static void exportResults(String reportFileName, String reportType, ArrayList list,
            Map inputParams, HttpServletRequest request, HttpServletResponse response)
    {
		exportResults(reportFileName, reportType, list, inputParams, request, response, null, null);
    }
    
    /**
     * Builds the Jasper report for the list, writes it to the response and records an audit entry
     * when export auditing is on. The request may be null, and then the report design path comes
     * from reportFileName.
     */
    public static void exportResults(String reportFileName, String reportType, ArrayList list,
            Map inputParams, HttpServletRequest request, HttpServletResponse response, Long loginId, AdventNetResourceBundle rb)
    {
    	Long templateCategoryID = 0L;
    	Long actionID = 0L;
    	Boolean isMgmtModification = false;
    	// With a request, the category, action and modification flag come from the session bean.
    	// Without one, they come from inputParams, and only when both ids are present. Otherwise
    	// the category and action stay 0.
    	if(request != null) {
    		FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
    		templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
    		actionID = fcBulkExecuteFormBean.getActionId();
    		isMgmtModification = fcBulkExecuteFormBean.getIsMgmtModification();
    	} else if (inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null) {
    		templateCategoryID = (Long) inputParams.get("templateCategoryID");
    		actionID = (Long) inputParams.get("actionID");
    	}
        JRArrayList tempJRReportList = new JRArrayList();
        HttpSession session = null;
        Locale locale = I18NUtil.getDefaultLocale(loginId);
        boolean isWorkFlow=false;
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        if(inputParams.get("isWorkFlow")!=null)
            isWorkFlow=((java.lang.Boolean)inputParams.get("isWorkFlow")).booleanValue();
        int exportCount = list.size();
        try
        {
            String reportFilePath = "";
            // With a request, the given file name is replaced by the status XML under the web
            // root, and the login, locale and bundle are taken from the session. Without a
            // request, reportFileName is used as the design path directly.
            if (request != null)
            {
                session = request.getSession();
                loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                locale = I18NUtil.getDefaultLocale(request);
                
                reportFileName = "UserCreationStatus";
                String basepath = request.getSession().getServletContext().getRealPath("/");
                reportFilePath = basepath + "jasperreports" +  File.separator + "jrxml" + File.separator + reportFileName + ".xml";
                rb = ResourceBundleMgr.getInstance().getBundle(request);
            }
            else
            {
                reportFilePath = reportFileName;
            }

            // The temp folder lives under product.home and falls back to server.home. mkdirs
            // creates it if it is missing.
            String productHome = System.getProperty("product.home");
            if (productHome == null)
            {
                productHome = System.getProperty("server.home");
            }
            // A random number from 0 to 999 is added to the prefix to keep temp files of
            // concurrent exports apart. Collisions are still possible.
            String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator
                    + "jaspertemp" + File.separator + "ExportReport_"
                    + ((int) (new SecureRandom().nextInt(1000))) + "_";
            File file = new File(
                    productHome + File.separator + "temp" + File.separator + "jaspertemp");
            file.mkdirs();

            JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);
            String name = WorkFlowUtil.getExportFileName(templateCategoryID);
            jasperDesign.setName(name);
            
            // Workflow exports drop some of the title elements
            if (isWorkFlow)
            {
                JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                JRElement[] elements = titleBand.getElements();

                for (int i = 0; i < elements.length; i++)
                {
                    // Each element key is compared directly, so every title element must have a
                    // key.
                    String key = elements[i].getKey();
                    if (key.equalsIgnoreCase("textField-7") || key.equalsIgnoreCase("staticText-6")
                            || key.equalsIgnoreCase("staticText-8"))
                    {
                        titleBand.removeElement((JRDesignElement) elements[i]);
                    }
                }
            }
            
            JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);

            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);

            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
            // The untouched header is cloned before fillBand changes the original. The clone is
            // put back for CSV and single-sheet exports.
            JRDesignBand defaultHeaderBand = (JRDesignBand) headerBand.clone();

            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();

            int pageColumnWidth = jasperDesign.getColumnWidth();
            
            ArrayList attributelist = WorkFlowUtil.getTemplateActionAttributes(
            		templateCategoryID, isMgmtModification, rb);
                                    
            Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list,
                    new Hashtable(), reportType, request, new Hashtable(), -1, true, showSerialNo,
                    isWorkFlow, rb);
            
            // The "maxColumnWidth" entry is removed before the map is counted, so the count covers
            // real columns only. fillBand also receives only column entries.
            Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
            if (widthValue != null)
            {
                // The new column width is the widest computed width plus 2 units for each column
                // and one more. For example, a width of 500 with 4 remaining columns gives 500 + 5
                // * 2 = 510. The page then gets a 60 unit margin, giving 570.
                pageColumnWidth = widthValue.intValue() + (columnWidths.size() + 1)
                        * 2;
                jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth + 60);
            }
            
            JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand,
                    attributelist, reportType, rb, loginId, showSerialNo, locale);

            // The first compile captures the filled design before the header or title changes
            // below. It is passed on as the main report next to the type-specific one.
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

            boolean isCSVExport = (reportType.toLowerCase().indexOf("csv") != -1);
            JasperReport jasperReportBasedOnType = null;

            Hashtable exportParams = JRFieldDesignUtil.exportSettings();
            boolean isSingleSheet = false;

            int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT") != null
                    ? Integer.parseInt((String) exportParams.get("EXPORT_PER_ROW_COUNT")) : 0;
            // A per-sheet row count of 0 or -1 means "use the default": 20000 rows for report
            // types containing "xls", otherwise 5000. Any other configured value is used as it
            // stands.
            int noOfObjToFetch = (exportPerRowCount == 0 || exportPerRowCount == -1)
                    ? ((reportType.toLowerCase().indexOf("xls") != -1) ? 20000 : 5000)
                    : exportPerRowCount;

            // An xls export with a row count of -1 goes out as one sheet. Such an export keeps the
            // plain column header below, as CSV exports do.
            if (reportType.toLowerCase().indexOf("xls") != -1 && exportPerRowCount == -1)
            {
                isSingleSheet = true;
            }

            // CSV keeps the title band and the plain header. Every other type gets an empty
            // zero-height title band, so the title is not repeated in the data report.
            if (isCSVExport)
            {
                jasperDesign.setColumnHeader(defaultHeaderBand);
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            }
            else
            {
                JRDesignBand titleBand = new JRDesignBand();
                titleBand.setHeight(0);
                jasperDesign.setTitle(titleBand);
                if(isSingleSheet)
                {
                    jasperDesign.setColumnHeader(defaultHeaderBand);
                }
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            }

            int AddToPgNumber = 0;
            ListUserDataProvider dataProvider = new ListUserDataProvider(list);

            AddToPgNumber = ReportExportUtil.writeDataToJasperPrintFile(tempJRReportList,
                    tmpJRReportFilePrefix, inputParams, list, new Hashtable<>(),
                    AddToPgNumber, jasperReportBasedOnType, jasperReport, dataProvider,
                    defaultHeaderBand, reportType, locale, isSingleSheet, showSerialNo, 0, noOfObjToFetch, loginId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            tempJRReportList.deleteJRFiles();
            return;
        }
        
        try 
        {
        	String actionText = "";
        	Integer actionId = 0;
            // The category decides the download file name, the audit action key and the default
            // audit action id. An unmatched category keeps the incoming file name and an empty
            // action text. The shared-mailbox category sets only the file name.
            if (templateCategoryID.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            	reportFileName = "UserCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_mod_obj";
            	actionId = 1003;
            } else if (templateCategoryID.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) {
            	reportFileName = "OUCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_mod_ou";
            	actionId = 50103;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0){
            	reportFileName = "ContactCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_contacts";
            	actionId = 1061;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0){
            	reportFileName = "GroupCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_group";
            	actionId = 1056;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0){
            	reportFileName = "GroupModificationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.mod_group";
            	actionId = 1057;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0){
            	reportFileName = "ComputerCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_comp";
            	actionId = 1081;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
            	reportFileName = "UserModificationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.mod_users";
            	actionId = 1010;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0){
            	reportFileName = "SharedMailboxCreationStatus";
            		}

            ReportExportUtil.exportReport(reportType, request, response, tempJRReportList,
                    reportFileName, loginId, locale, inputParams);
     
            if(PrivacyHandler.getInstance().isExportAuditEnabled()) {
				// A non-null action id from the bean or from inputParams takes precedence over the
				// category default.
				actionId = actionID == null ? actionId : actionID.intValue();
				// The audit reads the remote address from the request, so this step needs a
				// non-null request.
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.text.ad_management", actionText, actionId, "-", Boolean.FALSE, (reportFileName+"."+reportType), reportType.toLowerCase(), "-", exportCount);
			}            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            tempJRReportList.deleteJRFiles();
        }
    }
    
    /**
     * Rebuilds a bulk form bean from a failed workflow task, so its objects can be submitted again
     * from the bulk layout page.
     */
    public ActionForward resendFailedWFObjects(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        Long loginId = ClientUtil.getSessionLoginId(request);

        String requestIdStr = request.getParameter("requestId");
        Long requestId = Long.valueOf(requestIdStr);
        WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
        wfViewRequest.updateWFTaskDetails();

        String taskDetailsIdStr = request.getParameter("taskDetailsId");
        Long taskDetailsId = Long.valueOf(taskDetailsIdStr);
        WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);

        HashMap resultMap = wfTask.getRequestUserCreationDetails();
        Long layoutId = (Long) resultMap.get("LAYOUT_ID");
        String domainName = (String) resultMap.get("DOMAIN_NAME");
        String containerName = (String) resultMap.get("CONTAINER_NAME");
        String templateName = (String) resultMap.get("TEMPLATE_NAME");
        Long userCreationID = wfTask.getUserCreationId();

        Long templateCategoryId = null;
        // The template category comes from the last task input named "templateCategoryId", matched
        // without regard to case. If there is none, toString below throws.
        for(AdmpInput admpInput : wfTask.getInputList()) {
        	
        	if(admpInput.getName().equalsIgnoreCase("templateCategoryId")){
        		
        		templateCategoryId = new Long(admpInput.getValue());
        	}
        }
        FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();

        fcBulkExecuteFormBean.initBean(request, templateCategoryId.toString(),userCreationID,layoutId,domainName, true);

        ArrayList<Properties> list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId,fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName());
        
        Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
        if(automationId != null)
        {
        	request.setAttribute("automationId", automationId);
        }
        
        // A map of objIdVsBeans entries is kept in the session. Each retry adds an empty entry
        // under a new UUID that the page receives as "uid".
        JSONObject beanDetails = (JSONObject) session.getAttribute("objIdVsBeans");
        JSONObject beans = new JSONObject();
        if(beanDetails == null)
        {
            beanDetails = new JSONObject();
            session.setAttribute("objIdVsBeans", beanDetails);
        }
        
        String uid = UUID.randomUUID().toString();
        beanDetails.put(uid,beans);
        request.setAttribute("uid", uid);

        request.setAttribute("isRetryOperation", true);
        request.setAttribute("subject", wfViewRequest.getSubject());
        request.setAttribute("priority",wfViewRequest.getPriority());

        // The new bean replaces any bulk bean already in the session, so later actions in this
        // session work on the retried request.
        session.setAttribute("FcBulkExecuteFormBean", fcBulkExecuteFormBean);
        request.setAttribute("selectedDomainName", fcBulkExecuteFormBean.getDomainName());
        request.setAttribute("selectedTemplateId", fcBulkExecuteFormBean.getDefaultLayoutId()
                .toString());
        request.setAttribute("selectedTemplateName", FcLayoutViewHandler.
                getLayoutName(fcBulkExecuteFormBean.getDefaultLayoutId(), rb));
        request.setAttribute("templateListSize", list.size());
        request.setAttribute("templateCategoryId",fcBulkExecuteFormBean.getTemplateCategoryId().toString());

        return mapping.findForward("bulkLayoutPage");
    }
}
