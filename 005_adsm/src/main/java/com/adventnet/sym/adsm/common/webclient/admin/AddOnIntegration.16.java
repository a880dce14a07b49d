package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.ssl.SSLConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

import sun.misc.BASE64Decoder;

public class AddOnIntegration extends DispatchAction {


    private static Logger logg = Logger.getLogger(AddOnIntegration.class.getName());


    public void getCustomConfigAttrMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        JSONArray attribMapping = new JSONArray();
        JSONArray matchingAttribList = new JSONArray();
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        Long configId = (long) (int) requestObj.get("configId");

        try {
            Criteria crit = new Criteria(Column.getColumn("adsmexternalappconfigurations", "CONFIG_ID"), configId, 0);
            Row row = CommonUtil.getPersistence().get("adsmexternalappconfigurations", crit).getFirstRow("adsmexternalappconfigurations");
            if (row != null) {
                responseObj.put("configId", configId);
                responseObj.put("configName", (String) row.get("CONFIG_NAME"));
                responseObj.put("configDesc", (String) row.get("CONFIG_DESCRIPTION"));
                responseObj.put("automationCategory", row.get("AUTOMATION_CATEGORY").toString());


                crit = new Criteria(Column.getColumn("adsmexternalappconfigattrmapping", "CONFIG_ID"), configId, 0);
                Iterator it = CommonUtil.getPersistence().get("adsmexternalappconfigattrmapping", crit).getRows("adsmexternalappconfigattrmapping");
                Long paramId = -1L;
                while (it.hasNext()) {
                    row = (Row) it.next();
                    JSONObject mapObj = new JSONObject();
                    paramId = (Long) row.get("PARAM_ID");

                    if (row.get("IS_MATCHING_ATTRIB") != null && ((String) row.get("IS_MATCHING_ATTRIB")).equalsIgnoreCase("NamingFormat")) {
                        mapObj.put("isCustom", true);
                    } else {
                        mapObj.put("isCustom", false);
                    }

                    mapObj.put("paramId", (Object) row.get("PARAM_ID"));
                    mapObj.put("customHRColumnName", (String) row.get("PARAM_DB_COLUMN_NAME"));

                    mapObj.put("ldapName", (Object) row.get("LDAP_NAME"));
                    attribMapping.put(mapObj);
                }
                responseObj.put("columnMappings", attribMapping);


                crit = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configId, 0);
                Iterator it1 = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", crit).getRows("ADSMExternalAppConfMatchingAttrDetails");
                while (it1.hasNext()) {
                    row = (Row) it1.next();
                    JSONObject mapObj = new JSONObject();
                    mapObj.put("webhookId", (Object) row.get("WEBHOOK_ID"));
                    mapObj.put("mappingAttribId", (Object) row.get("IS_MATCHING_ATTR_ID"));
                    mapObj.put("mappingAttrName", (Object) row.get("IS_MATCHING_ATTR_NAME"));
                    matchingAttribList.put(mapObj);
                }
                responseObj.put("matchingAttrList", matchingAttribList);
                responseObj.put("status", "success");
                responseObj.put("isEnvVarActionAuthorized", true);
                if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ENVIRONMENTAL_VAR_ACTION_ID)) {
                    responseObj.put("isEnvVarActionAuthorized", false);
                }

                Hashtable customConfigDetails = ADMPExternalHCMUtil.getCustomHRAccountDetails(requestObj, rb, true);
                responseObj.put("customConfigDetails", FcJSONUtility.mapToJSONObject(customConfigDetails));
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObj.put("status", "error");
            responseObj.put("statusMessage", rb.getString("admp.admin.integrations.CustomHR.account_unsuccessful"));
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    
	public void deleteCustomConfigAttrMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        Long configId = Long.parseLong(request.getParameter("configId"));
        JSONObject status = ADMPExternalHCMUtil.deleteConfig(configId);
        String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success")) {
            responseObj.put("status", "success");
            responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_delete_success"));
        } else {
            responseObj.put("status", "error");
            JSONArray usedElems = status.getJSONArray("configUsedInArray");
            statusMsg = rb.getString("admp.admin.integration.congig.cant_delete_message") + " " + usedElems.getString(0);
            for (int i = 1; i < usedElems.length(); i++) {
                statusMsg = statusMsg + ", " + usedElems.getString(i);
            }
            responseObj.put("statusMessage", statusMsg);
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

     /**
     * Reports whether the external HR app of the given type is enabled.
     * 
     * @param request
     * @param response
     */
    public void checkCustomHCMStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String appName = request.getParameter("appType");
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), appName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), new char[]{ '1', '2','7','9'}, 8));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", criteria);
            Row firstRow = dataObject.getFirstRow("ADSMExternalApps");
            Boolean status = (Boolean) firstRow.get("IS_ENABLED");
            if (status) {
                responseObj.put("status", "success");
            } else {
                responseObj.put("status", "error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }


    /** 
    * Function to store the logo image to the specific folder
    * @param request
    * @param response
    */
    public void saveLogo(HttpServletRequest request, HttpServletResponse response) throws Exception{
        String logoPath = "";
        String imageDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps"+ File.separator + "adsm"+ File.separator + "images" + File.separator + "logos" + File.separator +"hrms";
        try{
            String extn = request.getParameter("extn");
            String appid = request.getParameter("appid");
            String encodedString = request.getParameter("encodedString");



            String fileName = appid +"."+ extn;
            ArrayList supportedFormats = new ArrayList();
            supportedFormats.add("jpg");
            supportedFormats.add("png");
            supportedFormats.add("jpeg");
            supportedFormats.add("gif");

            BASE64Decoder decoder = new BASE64Decoder();

            byte[] byteArr = decoder.decodeBuffer(encodedString);
            InputStream input = new ByteArrayInputStream(byteArr);


            if (ImageIO.read(input)!=null) {
                input = new ByteArrayInputStream(byteArr);

                // the file name must not leave the logo directory
                if(supportedFormats.contains(extn.toLowerCase()) && fileName.equals(new File(fileName).getName())){

                    File file = new File(imageDir);
                    if(!file.exists()){
                        file.mkdirs();
                    }
                    File f = new File(imageDir + File.separator + fileName);
                    if (f.exists()) { 
                        f.delete();
                    }
                    OutputStream out = new FileOutputStream(new File(imageDir + File.separator + fileName));
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = input.read(buf)) > 0){
                        out.write(buf, 0, len);
                     }
                   out.close();
                   String imgPath = "images/logos/hrms/" +  fileName;
                   ADMPExternalHCMImpl.updateLogoImage(imgPath,appid);

                }


            } else {
                       logg.log(Level.INFO, "Logo image not found");
            }
        } catch (Exception ex){
             logg.log(Level.INFO, "Exception while storing the logo image file");
            ex.printStackTrace();
        }
    }


    /**
    * This method is used to save naming format for HR adaptors
    * 
    * @param request
    * @param response
    * @throws Exception 
    */
    public void saveHCMNamingFormat(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalHCMImpl.saveHCMNamingFormat(requestObj, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /**
    * This method is used to update the naming format
    * 
    * @param request
    * @param response
    * @throws Exception 
    */
    public void updateHCMNamingFormat(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalHCMImpl.updateHCMNamingFormat(requestObj, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /**
    * This method is used to delete naming formats of HR adaptors
    * 
    * @param request
    * @param response
    * @throws Exception 
    */
    public void deleteHCMNamingFormat(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalHCMImpl.deleteHCMNamingFormat(requestObj, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }


    public void saveCustomAuthConfig(HttpServletRequest request, HttpServletResponse response) throws Exception{

        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalHCMUtil.saveAuthDetails(requestObj, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void customHCMRemoveClientCertificate(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        String appid = request.getParameter("appid");

        String status = ADMPExternalHCMUtil.deleteCertDetails(appid);
        responseObj.put("status", status);
        ClientUtil.writeJSONResponse(response, responseObj);

    }



     /**
     * Store the certificate file for the app
     * @param request
     * @param response
     */
    public void customHCMCertUpload(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String status = "success";
        JSONObject obj = new JSONObject();
        JSONObject responseObj = new JSONObject();
        UploadedFileItem uploadedFileItem = null;
        File f = null;
        try {
            String fileName = null;
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String appid = request.getParameter("appid");
            String passPhrase = request.getParameter("passPhrase");

            ArrayList<UploadedFileItem> filesList = (ArrayList) ((SecurityRequestWrapper)request).getMultipartParameters("CERT_FILE");
            uploadedFileItem = filesList.get(0);
            f = uploadedFileItem.getUploadedFile();
            fileName = uploadedFileItem.getFileName();

            if (fileName != null) {

                String certPath = storeFile(fileName, f);

                if (certPath.equals("error")) {
                    status = "error";
                }
                else {
                    obj.put("certFile", certPath);
                }
            } else {
                logg.log(Level.INFO, "cert file not found");
            }
            filesList = (ArrayList) ((SecurityRequestWrapper)request).getMultipartParameters("KEY_FILE");
            uploadedFileItem = filesList.get(0);
            f = uploadedFileItem.getUploadedFile();
            fileName = uploadedFileItem.getFileName();

            if (fileName != null) {

                String keyPath = storeFile(fileName, f);

                if (keyPath.equals("error")) {
                    status = "error";
                }
                else {
                    obj.put("keyFile", keyPath);
                }
            } else {
                status = "error";
                logg.log(Level.INFO, "key file not found");
            }

            if (!status.equals("error")) {
                status = ADMPExternalHCMUtil.saveCertPath(obj, appid, passPhrase);
            }
        } catch (Exception ex) {
            status = "error";
            logg.log(Level.INFO, "admp.admin.integrations.error_saving_cert_details");
            ex.printStackTrace();
        }
        responseObj.put("status", status);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public static String storeFile(String fileName, File formfile) throws Exception {
        String certDir = System.getProperty("server.home") + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator;;

        FileOutputStream fout = null;
        File saveFile = null;
        FileInputStream fileInputStream = null;
        try {
            if (!ClientUtil.isValidFileName(fileName)) {
                throw new Exception("Invalid File Name");
            }

            fileInputStream = new FileInputStream(formfile);
            InputStream fileInput = fileInputStream;

            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);

            File saveDir = new File(certDir);

            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            saveFile = new File(certDir + fileName);
            fout = new FileOutputStream(saveFile);
            fout.write(file);
            return saveFile.getAbsolutePath();
        } catch (FileNotFoundException ex) {
            logg.log(Level.INFO, "Exception while storing the certificate");
            ex.printStackTrace();
            return "error";
        } catch (IOException ex) {
            logg.log(Level.INFO, "Exception while storing the certificate");
            ex.printStackTrace();
            return "error";
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }

    /**
     * This method is used to get the field and value mappings in Datasource Report
     *
     * @param request
     * @param response
     */
    public void getDatasourceTableLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalDSHistoryReportUtil.getDatasourceTableLayoutDetails(requestObj, loginId, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }


        /**
     * this function is used get the layout details for the datasource history report.
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void getDatasourceHistoryReportDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalDSHistoryReportUtil.getDatasourceHistoryReportDetails(requestObj, loginId, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }


    public void getAutomationRecordTableLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();

    
        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalDSHistoryReportUtil.getAutomationRecordTableLayoutDetails(requestObj, loginId, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

}
