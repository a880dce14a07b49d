package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.dashboard.DashboardUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyPhotoListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAction extends DispatchAction{

  public ActionForward exportCustomReport(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
    try{
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      HttpSession session = request.getSession();
      Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
      if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)&&!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID)){
        return null;
      }
      Integer reportId = Integer.parseInt(request.getParameter("reportId"));
      Long generationId = Long.parseLong(request.getParameter("generationId"));
      String exportType = request.getParameter("exportType");
      JSONObject params = new JSONObject(request.getParameter("params"));
      Locale locale = I18NUtil.getDefaultLocale(request);
      JSONObject sendMailParamsJSON = new JSONObject();
      if(params.has("sendMailParams")){
        sendMailParamsJSON = params.getJSONObject("sendMailParams");
      }
      Boolean isSendMail = sendMailParamsJSON.length()>0 ;

      ArrayList objectList = new ArrayList();

      if(CustomReportUtil.isADSearch(reportId)){
        objectList = (ArrayList)session.getAttribute("adSearchObjSel");
      }
      else{
        objectList = CustomReportUtil.getObjectIds(reportId);
      }
      ArrayList tabList = CustomReportResultUtil.getTabList(reportId,objectList,rb);
      ArrayList domainList = ListenerUtil.getDomainList(generationId);
      String domainStr = "";
      for(int i=0;i<domainList.size();i++){
        if(i==0){
          domainStr = (String)domainList.get(i);
        }
        else{
          domainStr = domainStr + "," + (String)domainList.get(i);
        }
      }
      HashMap<String,Object> exportSettings = ReportHandler.getExportSettings(loginId,reportId,generationId,Boolean.TRUE);
      HashMap jrParameterMap = new HashMap();
      DataObject reportDO = ReportHandler.getReportDetails(reportId);
      Row row = reportDO.getFirstRow("ADSMReports");
      jrParameterMap.put("admp.reports.dashboard.report_name", rb.getString((String)row.get("REPORT_NAME")));
      String description = rb.getString((String)row.get("DESCRIPTION"));
      jrParameterMap.put("admp.common.attrib_disp_name.desc",description);
      jrParameterMap.put("admp.common.attrib_disp_name.dn_domain_name",domainStr);
      Row r = ReportHandler.getGeneratedReportDetails(generationId,loginId);
      Long time = (Long)r.get("CREATION_TIME");
      jrParameterMap.put("admp.reports.common.reportresult.generated_date_time", DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue())));
      String defDesc = MessageFormat.format(rb.getString("admp.reports.common.text.report_generated_for_the_domains"),domainStr);
      if(description.equalsIgnoreCase("") || (!defDesc.equalsIgnoreCase((String)exportSettings.get("description")))){
        jrParameterMap.put("admp.common.attrib_disp_name.desc",rb.getString((String)exportSettings.get("description")));
      }
      Boolean isRisk = false;
      if(params.has("isRisk")){
        isRisk = true;
        jrParameterMap = new LinkedHashMap();
        jrParameterMap.put("admp.risk.report.indicator_name",rb.getString((String)row.get("REPORT_NAME")));
        jrParameterMap.put("admp.common.attrib_disp_name.desc",description);
        if(!((String)exportSettings.get("riskInputSettings")).equalsIgnoreCase("")){
          jrParameterMap.put("admp.deleg.hdt_deleg.rmp.Settings", (String)exportSettings.get("riskInputSettings"));
        }
        jrParameterMap.put("admp.risk.report.objects_assessed",0);
        String dateString = DateTimeUtil.getOnlyDateFormat(loginId).format(new Date(time.longValue()));
        String timeString = DateTimeUtil.getOnlyTimeFormat(loginId).format(new Date(time.longValue()));
        String dateAtTimeString = dateString+" "+rb.getString("admp.risk.report.at")+" "+timeString;
        jrParameterMap.put("admp.risk.report.report_generated_on", dateAtTimeString);
        jrParameterMap.put("admp.common.attrib_disp_name.dn_domain_name", domainStr);
      }
      Hashtable reqParams =new Hashtable();
      reqParams.put("reportId" , reportId);
      reqParams.put("generationId" , generationId);
      reqParams.put("loginId" , loginId);
      reqParams.put("rb" , rb);
      reqParams.put("locale" , locale);
      reqParams.put("reportFileName",(String)row.get("REPORT_FILE_NAME"));
      reqParams.put("REPORT_NAME",rb.getString((String)row.get("REPORT_NAME")));
      reqParams.put("showLogo",(Boolean)exportSettings.get("showLogo"));
      reqParams.put("showSerialNumber",((Boolean)exportSettings.get("showSerialNumber")));
      reqParams.put("exportType", exportType);
      String storageDir = System.getProperty("server.home") + File.separator + "temp"  + File.separator + "export" + File.separator +loginId;
      File dir = new File(storageDir);
      if(!dir.exists()){
        dir.mkdirs();
      }
      Map exportResult=new HashMap();
      exportResult.put("exportCount",0);
      String exportName =(String)exportSettings.get("fileName");
      String exportFileName = exportName+".pdf";
      RVReqParams rvReqParams = new RVReqParams();
      rvReqParams.setReportId(reportId);
      rvReqParams.setGenerationId(generationId);
      rvReqParams.setLoginId(loginId);
      rvReqParams.setLocale(locale);
      rvReqParams.setReportName((String)row.get("REPORT_FILE_NAME"));
      rvReqParams.setShowLogo((exportSettings.get("showLogo")!=null)?((Boolean)exportSettings.get("showLogo")):true);
      String password = PasswordUtil.getExportFilePassword(rvReqParams.getLoginId());
      rvReqParams.setShowSerialNumber((exportSettings.get("showSerialNumber")!=null)?((Boolean)exportSettings.get("showSerialNumber")):true);
      Map inputParams = new HashMap();
      inputParams.put("EXPORT_SETTINGS", exportSettings);
      inputParams.put("STORAGE_PATH", storageDir);
      inputParams.put("EXPORT_VIEWS_LIST", tabList);
      inputParams.put("REPORT_ID",reportId);
      inputParams.put("EXPORT_RESULT", exportResult);
      inputParams.put("REQ_PARAMS",reqParams);
      inputParams.put("PARAMETER_MAP",jrParameterMap);
      inputParams.put("SEARCH_PROP",params);
      inputParams.put("IS_CUSTOM_REPORT",true);
      inputParams.put("rb", rb);
      inputParams.put("isRisk", isRisk);
      inputParams.put("showHyphen",(Boolean)exportSettings.get("showHyphen"));
      if(isSendMail){
        inputParams.put("exportCount",exportResult.get("exportCount"));
        inputParams.put("DOMAIN_NAME",domainStr);
        inputParams.put("sendMailParamsJSON",sendMailParamsJSON.toMap());
        inputParams.put("templateName",sendMailParamsJSON.get("templateName"));
        inputParams.put("sendmail",isSendMail);
        inputParams.put("loginId",loginId);
        inputParams.put("reportName",rb.getString((String)row.get("REPORT_NAME")));
        inputParams.put("GENERATED_TIME",DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue())));
      }
      ExportDataSource eds = new ExportDataSource(inputParams, rvReqParams);
      ADMPExportFactory aef = new ADMPExportFactory();
      ADMPExport exportObj = aef.createExportInstance(exportType);
      if(exportType.equalsIgnoreCase("csvde")){
        exportType = "csv";
      }
      if(!isSendMail){
        eds.setResponseHeader(response,password , exportType,((String)exportSettings.get("EXPORT_DATA_VIEW")), exportName,reportId);
      }
      else{
        eds.setResponseHeader(response,password , exportType,exportName, inputParams);
      }
      exportObj.startAdvReportExport(eds);
      response.setHeader("Cache-Control", "public");
      if(PrivacyHandler.getInstance().isExportAuditEnabled()){
        DataImportExportAudit.auditDataFlow(System.currentTimeMillis(),loginId,HelpdeskUtil.getLoginUserName(loginId),request.getRemoteAddr(),"admp.deleg.hdt_deleg.cre_role.action_name.ad_reports",(String)row.get("REPORT_NAME"),reportId,"-",Boolean.FALSE,exportFileName,exportType.toLowerCase(),"-",(Integer)exportResult.get("exportCount"));
      }
      ReportExportUtil.setMailParams(inputParams,isSendMail,password,null,eds);
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return null;
  }

  public ActionForward getUserPhotoForReports(ActionMapping mapping, ActionForm form,
  HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    try
    {
      String fileName = request.getParameter("fileName");
      fileName = URLDecoder.decode(fileName);
      String hexValOfImage = "";
      Integer photoBasedReportId = 36;
      if(fileName != null && isValidImgPathForReport(fileName) && ClientAuthorizationUtil.isAuthorized(request, photoBasedReportId)) {
        String photo =System.getProperty("user.dir")+"\\"+fileName;
        hexValOfImage = ModifyPhotoListener.getPhotoFileAsHexForReport(photo);
        if(hexValOfImage != null && !hexValOfImage.equals("")){
          byte[] byteArrOfImg = UserPhotoMgmtUtil.convertHexToByteArray(hexValOfImage);
          String contentType = ModifyPhotoListener.getContentType(hexValOfImage);
          response.setContentType(contentType);
          response.getOutputStream().write(byteArrOfImg);
        }
      }
      if(hexValOfImage == null || hexValOfImage.equals("")) {
        response.sendRedirect("emberapp/assets/images/avatar.png");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  private static Boolean isValidImgPathForReport(String path) {
    Boolean isValid = Boolean.FALSE;
    try {
      // Performing a generic check, instead of a search for individual domain
      Criteria photoCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails","PHOTO_FILE"),path,0);
      photoCriteria = photoCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails","THUMBNAIL_LOGO"),path,0));
      photoCriteria = photoCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails","JPEG_PHOTO"),path,0));
      photoCriteria = photoCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails","PHOTO_ATTR"),path,0));
      DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails",photoCriteria);
      if(dataObject.isEmpty()) {
        return isValid;
      }
      return Boolean.TRUE;
    }
    catch (Exception e) {
      isValid = Boolean.FALSE;
      e.printStackTrace();
    }
    return isValid;
  }

  public ActionForward download(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
    String filePath = request.getParameter("path");
    HttpSession session = request.getSession();
    File file=null;
    Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    com.hierynomus.smbj.share.File smbFile = null;
    String tempPath = filePath;
    if (filePath.startsWith("%256%256")) {
       tempPath = URLDecoder.decode(filePath, "UTF-8");
    }
    if((tempPath != null)&&((tempPath.startsWith("%2f%2f"))||(tempPath.startsWith("%2F%2F")))){
        tempPath = URLDecoder.decode(tempPath, "UTF-8");
        if(tempPath.startsWith("//")) {
            filePath = tempPath;;
        }
    }
    if(filePath.startsWith("//")){
      filePath = filePath.replace("/", "\\");
    }
    if (filePath != null && SmbjUtil.isValidUNCPath(filePath, true)) {
      try {
        smbFile = SmbjUtil.getSmbJFile(filePath, "", true, false);
      } catch (Exception e) {
        e.printStackTrace();
        filePath = URLDecoder.decode(filePath, "UTF-8");
        smbFile = SmbjUtil.getSmbJFile(filePath, "", false, false);
      }
    } else if (filePath!=null && filePath.startsWith("audit-data")) {
        file = new File(System.getProperty("product.home")+"\\"+filePath);
        if(!file.exists()){
            filePath = URLDecoder.decode(filePath, "UTF-8");
            file = new File(System.getProperty("product.home")+"\\"+filePath);
        }
    } else if (filePath != null) {
      file = new File(filePath);
      if(!file.exists()){
        filePath = URLDecoder.decode(filePath, "UTF-8");
        file = new File(filePath);
        if(!file.exists()){
          file = new File(System.getProperty("product.home")+"\\"+filePath);
        }
      }
    }
    if((file != null && file.exists()) || (smbFile != null)) {
      boolean isHealthCheckReport = isHealthCheckReportFile(file, smbFile);
      if(!(SchedulerUtil.checkForPermission(loginId, filePath)) && !isHealthCheckReport){
          response.sendRedirect("/403Error.do");
          return null;
      }
      String fileName;
      if (smbFile != null) {
        fileName = smbFile.getUncPath();
        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
        fileName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
      } else {
        Path path = file.toPath();
        fileName =  URLEncoder.encode(path.getFileName().toString(), "UTF-8").replaceAll("\\+", "%20");
      }
      response.reset();
      response.setContentType("application/zip");
      response.setHeader("content-disposition","attachment;filename="+fileName);
      OutputStream outStream = null;
      if (smbFile != null) {
        InputStream inStream = null;
        try {
          outStream = response.getOutputStream();
          inStream = smbFile.getInputStream();
          byte[] buffer = new byte[4096];
          int bytesRead = -1;
          while ((bytesRead = inStream.read(buffer))!= -1) {
            outStream.write(buffer,0,bytesRead);
          }
        } catch(Exception e) {
          e.printStackTrace();
        } finally {
          if(outStream!=null){
            outStream.close();
          }
          if(inStream != null) {
            inStream.close();
          } 
          if (smbFile != null) {
            smbFile.close();
          }
        }
      } else {
        FileInputStream inStream = null;
        try{
          outStream =response.getOutputStream();
          inStream = new FileInputStream(file);
          byte[] buffer = new byte[4096]; 
          int bytesRead = -1; 
          while ((bytesRead = inStream.read(buffer)) != -1) { 
            outStream.write(buffer, 0, bytesRead); 
          } 
        }catch(Exception e){
          e.printStackTrace();
        } finally {
          if (smbFile != null) {
            smbFile.close();
          }
          if(outStream!=null){
            outStream.close();
          }
          if(inStream != null) {
            inStream.close();
          }
        }
      }
      return null;
    }
    return new ActionForward("/404Error.do");
  }

  private static boolean isHealthCheckReportFile(File file, com.hierynomus.smbj.share.File smbFile) throws IOException {
    String resolvedPath = (smbFile != null) ? smbFile.getUncPath() : file.getCanonicalPath();
    return resolvedPath != null && resolvedPath.replace('\\', '/').endsWith("/webapps/adsm/html/healthcheck.html");
  }
  
  public ActionForward downloadFromExternalLink(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
	  String filePath = request.getParameter("path");
	  filePath = URLDecoder.decode(filePath, "UTF-8");
	  request.setAttribute("path", filePath);
	  return mapping.findForward("DownloadReport");
  }

  public void getReportDashboardDetails(HttpServletRequest request,HttpServletResponse response) {
    try {
      JSONObject params = new JSONObject(request.getParameter("params"));
      Integer reportId = params.getInt("reportId");
      JSONObject out = new JSONObject();
      out.put("isReportSupported", DashboardUtil.isReportSupported(reportId,request));
      ClientUtil.writeJSONResponse(response, out);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public ActionForward addReportToDashboard(HttpServletRequest request,HttpServletResponse response) {
    try{
      HttpSession session = request.getSession();
      Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      ADMPAuthObject  authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
      ArrayList configuredDomains = authObject.getDomainNameList();
      HashMap containerDetails = ListenerUtil.getContainerDetailsFromJSON(new JSONObject(request.getParameter("domainInputs")));
      Integer reportId = Integer.parseInt(request.getParameter("reportId"));
      Hashtable hash  = new Hashtable();
      hash.put("LOGIN_ID",loginId);
      hash.put("rb", rb);
      hash.put("session", session);
      hash.put("DEFAULT_DOMAIN", configuredDomains.get(0));
      hash.put("REPORT_ID", reportId);
      hash.put("domainNames", ((ArrayList)containerDetails.get("domainDNs")).toArray(new String[0]));
      hash.put("domainOUList", containerDetails.get("domainOUList"));
      hash.put("excludedOUList", containerDetails.get("excludedOUList"));
      hash.put("domainVsExcludeChildOU", containerDetails.get("domainVsExcludeChildOU"));
      hash.put("containerParams", new JSONObject(request.getParameter("containerParams")));
      hash.put("reportInputs", new JSONArray(request.getParameter("reportInputs")));
      String result = "";
      if(CustomReportUtil. isCustomReport(reportId)){
        result = DashboardUtil.addCustomReportToDashboard(hash);
      }
      else{
        result = DashboardUtil.addReportToDashboard(hash);
      }
      response.getWriter().write(result);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    return null;
  }

  public ActionForward fullscreenView(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    return mapping.findForward("fullScreenList");
  }

  private JSONObject getLinkForReport(int reportId, String urlReportId, String reportName, String desc) {
    JSONObject action = new JSONObject();
    try {
      action.put("URL_REPORT_ID", urlReportId);
      action.put("DESCRIPTION", desc);
      action.put("REPORT_NAME", reportName);
      action.put("REPORT_ID", urlReportId);
    }
    catch (Exception e) {
    }
    return action;
  }
}
