/*
 * Handles the admin requests that configure smart card logon: uploading a CA certificate with its
 * mapping attributes, listing, reading, updating and deleting configurations, and switching the
 * feature or a single configuration on or off. The older handlers, from addSmartCardConfiguration
 * through updateSmartCardStatus, put a JSON object in the request attribute RESPONSE_JSON and
 * forward to the "SmartCard" or "SmartCardRows" view, except that the upload reports through
 * session attributes and the single-record read writes its reply directly. The newer handlers,
 * from getSmartCardConfig on, write JSON text straight to the response and report the outcome as a
 * resource key under sSTATUS or eSTATUS. All storage and trust store work goes through
 * SmartCardHandler, and domain lookups go through ADSDomainHandler. Most handlers log exceptions
 * at INFO and swallow them.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.cert.X509Certificate;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method with the Struts action signature is a dispatch target, and DispatchAction
 * picks one by the request parameter named in the action mapping.
 */
public class SmartCardAction extends DispatchAction implements SmartCardConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

   /**
    * Names of the session attributes that hold the outcome of the signed-in user's last add.
    * addSmartCardConfiguration writes the outcome there and showSmartCardConfiguredRows reads it on
    * a later request of the same session.
    */
   static final String IS_ADD_CA_SUCCESS = "isAddCASuccess";
   static final String ADD_CA_MESSAGE = "addCAMessage";

   /**
    * Returns null, so nothing is written to the response. The result is only visible through the
    * session's message and flag, read later by showSmartCardConfiguredRows.
    */
   public ActionForward addSmartCardConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
    // The bundle is resolved for this request's locale, so the message keys below become localized
    // text.
    final ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    // Without SSL only the message is set. The flag keeps whatever value an earlier add in this
    // session left there.
    if(!SSLHandler.isSSLEnabled()){
        request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.alert_enable_ssl_port"));
        return null;
    }
    try {
     final DynaActionForm imagekeyForm = (DynaActionForm) form;
     final Map params = imagekeyForm.getMap();
     // A missing upload field leaves certFile null, so the getInputStream call below throws and
     // the outer catch only logs it, leaving both session attributes untouched.
     final FormFile certFile = (FormFile) params.remove("cretFileUpload");
     String smartCardParams = request.getParameter("smartCardParams");
     // A missing or malformed smartCardParams value throws here and also ends in the outer catch
     // without setting any session message.
     JSONObject jsonObj = new JSONObject(smartCardParams);            
     InputStream licenseFileContents = certFile.getInputStream();     
     X509Certificate x509Cert = null;

     try {
      // This read consumes the upload stream, which is why the trust store call below asks
      // certFile for a fresh stream.
      x509Cert = X509Certificate.getInstance(licenseFileContents);
     } catch(Exception e) {
          request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed"));
          request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
          logger.log(Level.INFO, "", e);
          return null;
     }
     
     final Date expiredOn = x509Cert.getNotAfter();
     final Date currentDate = new Date();
     // Only a notAfter strictly before now is rejected, so a certificate whose notAfter equals the
     // current instant still passes here.
     if(expiredOn.before(currentDate)) {
      request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired"));
      request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
      return null;
     }
     else{
         // If either mapping attribute is absent, nothing is stored and no session attribute is
         // written, so showSmartCardConfiguredRows would still show the previous add's outcome.
         if (jsonObj.has("CRETIFICATE_MAPPING_ATTRIBUTE") && jsonObj.has("AD_MAPPING_ATTRIBUTE")) {
            JSONObject linkedDomainIds = new JSONObject();
            // LINKED_DOMAINS arrives keyed by domain name and its values are ignored. It is
            // rebuilt keyed by domain ID, each ID mapping to itself. For example, {"dom1": true}
            // becomes {"5": "5"} when dom1's DOMAIN_ID is 5.
            JSONObject linkedDomains = (JSONObject) jsonObj.get("LINKED_DOMAINS");
            Iterator it = linkedDomains.keys();
            while(it.hasNext())
            {
               String domainName = (String) it.next();
               String domainId = ADSDomainHandler.getDomainDetails(domainName).getString("DOMAIN_ID");
               linkedDomainIds.put(domainId, domainId);
            }
            jsonObj.put("LINKED_DOMAINS",linkedDomainIds);

            // The current time in milliseconds serves as the trust store alias, and the same value
            // is stored with the configuration so the two can be matched.
            Long randomAliasName = System.currentTimeMillis();
            logger.log(Level.INFO, "Add Certificate To Trusted Store is called");
            String result = SmartCardHandler.addCertificateToTrustedStore(response, certFile, certFile.getInputStream(), randomAliasName);
            logger.log(Level.INFO, "Certificate To Trusted Store is result"+result);
            // Success is recognized only by this prefix of the returned text. Any other text is
            // stored in the session as the message exactly as returned, without localization.
            if (result.startsWith("Certificate was added to keystore")) {
                SmartCardHandler.addSmartCardDetails(x509Cert, jsonObj, certFile.getFileName(), randomAliasName);
                request.getSession().setAttribute(ADD_CA_MESSAGE, rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard"));               
                request.getSession().setAttribute(IS_ADD_CA_SUCCESS, true);
            }
            else {
                request.getSession().setAttribute(ADD_CA_MESSAGE, result);
                request.getSession().setAttribute(IS_ADD_CA_SUCCESS, false);
            }
            // The feature is switched on after every attempt that reached the trust store, whether
            // or not the certificate was added.
            if(!SmartCardHandler.isSmartCardEnabled()) {
                SmartCardHandler.enableDisableSmarCard(true);
            }
        }
     }
    }
    catch(Exception e) {
      logger.log(Level.INFO, "", e);
    }
    return null;
  }

  /**
   * The JSON in the "params" parameter must carry every key read below except IS_ENABLED. A
   * missing key throws, and the catch only logs it, so the forward happens without RESPONSE_JSON.
   */
  public ActionForward updateSmartCardConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        final ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject json = new JSONObject();
        try{
                String smartCardParams = request.getParameter("params");
                String smartCardId, cretMappingAttr, adMappingAttr, ocspServerName;
                JSONObject linkedDomains; Integer ocspServerPort = null; Boolean isEnabled = null;
                JSONObject jsonObj = new JSONObject(smartCardParams);
                smartCardId = jsonObj.getString("SMARTCARD_ID");
                cretMappingAttr = jsonObj.getString("CRETIFICATE_MAPPING_ATTRIBUTE");
                adMappingAttr = jsonObj.getString("AD_MAPPING_ATTRIBUTE");
                ocspServerName = jsonObj.getString("OCSP_SERVER_NAME");
                ocspServerPort = jsonObj.getInt("OCSP_SERVER_PORT");
                // An absent IS_ENABLED is passed on as null rather than false.
                isEnabled = jsonObj.has("IS_ENABLED") ? jsonObj.getBoolean("IS_ENABLED"): null;
                linkedDomains = (JSONObject) jsonObj.get("LINKED_DOMAINS");
                JSONObject linkedDomainIds = new JSONObject();
                Iterator it = linkedDomains.keys();
                 while(it.hasNext())
                 {
                    String domainName = (String) it.next();
                    String domainId = ADSDomainHandler.getDomainDetails(domainName).getString("DOMAIN_ID");
                    linkedDomainIds.put(domainId, domainId);
                 } 
                 jsonObj.put("LINKED_DOMAINS",linkedDomainIds);

                String message = null;            
                // The handler's boolean picks only the message key. The status and list below are
                // read after the update, so they reflect its effect.
                if(SmartCardHandler.updateSmartCardDetails(smartCardId, cretMappingAttr, adMappingAttr, ocspServerName, ocspServerPort, isEnabled, linkedDomains)) 
                    message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_success";
                else 
                    message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed";
                json.put("smartCardStatus",SmartCardHandler.isSmartCardEnabled());             
                json.put("configuredSmartCardList",SmartCardHandler.getSmartCardList());
                json.put("statusMessage",rb.getString(message));
                request.setAttribute("RESPONSE_JSON",json);        
            }
            catch(Exception e) {
                logger.log(Level.INFO, "", e);
            }         
            return mapping.findForward("SmartCardRows");
    }

 /**
  * Replies with "{}" when uniqueId is absent, or when it is not a number, because the
  * NumberFormatException is caught and only logged.
  */
 public ActionForward getSmartCardConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
        JSONObject json=new JSONObject();
        try{ 
            String uniqueId = request.getParameter("uniqueId");
            if(uniqueId != null)
                json = SmartCardHandler.getSmartCardDetails(new Long(uniqueId));                    
        }
        catch(Exception e){
            logger.log(Level.INFO, "", e);
        } 
        CommonUtil.setResponseText(response, json.toString());
        return null;
    }

  /**
   * Builds the full page model, which also carries the domain list that the rows view does not
   * get. On any exception it forwards without RESPONSE_JSON.
   */
  public ActionForward showSmartCardConfigured(ActionMapping mapping, ActionForm form, HttpServletRequest request,    HttpServletResponse response) throws Exception {
        try{
            JSONObject json = new JSONObject();
            json.put("configuredSmartCardList", SmartCardHandler.getSmartCardList()); 
            json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
            json.put("domainList", ADSDomainHandler.getDomainDetails());
            request.setAttribute("RESPONSE_JSON",json);
        }
        catch(Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return mapping.findForward("SmartCard");
    }

    /**
     * Reads the outcome left in the session by addSmartCardConfiguration. A missing message
     * becomes "", and a missing or non-Boolean flag becomes false. Neither attribute is removed,
     * so a repeated call shows the same outcome again.
     */
    public ActionForward showSmartCardConfiguredRows(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)  throws Exception {
        try{
            JSONObject json = new JSONObject();
            json.put("configuredSmartCardList",SmartCardHandler.getSmartCardList());            
            json.put("statusMessage",request.getSession().getAttribute(ADD_CA_MESSAGE) != null ? request.getSession().getAttribute(ADD_CA_MESSAGE) : "");
            json.put("isAddCASuccess", Boolean.TRUE.equals(request.getSession().getAttribute(IS_ADD_CA_SUCCESS)));
            json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());          
            request.setAttribute("RESPONSE_JSON",json);
        }
        catch(Exception e) {
            logger.log(Level.INFO, "", e); 
        }
        return mapping.findForward("SmartCardRows");
    }

  /**
   * There is no try block here, so a non-numeric uniqueId or a handler exception propagates to
   * Struts. Without uniqueId it forwards with no RESPONSE_JSON.
   */
  public ActionForward deleteSmartCardDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
    final ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    JSONObject json = new JSONObject();
    String uniqueId = request.getParameter("uniqueId"); 
    if(uniqueId != null) {
        SmartCardHandler.deleteSmartCardDetails(new Long(uniqueId));
        // Deleting the last configuration also turns the feature off and sets client
        // authentication to "false".
        if(SmartCardHandler.isSmartCardDetailsEmpty())
        {
           SmartCardHandler.enableDisableSmarCard(false);
           SmartCardHandler.updateClientAuth("false");
        }
        json.put("configuredSmartCardList",SmartCardHandler.getSmartCardList());
        json.put("statusMessage",rb.getString("ads.admin.logon_settings.smartcard_settings.delete_smartcard_success"));
        json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
        request.setAttribute("RESPONSE_JSON",json);
    }
    return mapping.findForward("SmartCardRows");
  }

  public ActionForward updateSmartCardStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        // A missing parameter gives parseBoolean(null), which is false, so the feature is
        // disabled.
        String smartCardStatus = request.getParameter("smartCardStatus");
        SmartCardHandler.enableDisableSmarCard(Boolean.parseBoolean(smartCardStatus));
        // The reply re-reads the state after the call instead of echoing the requested value, so
        // the message describes the state actually in effect.
        if(SmartCardHandler.isSmartCardEnabled()){
            json.put("smartCardStatus", true);
            json.put("statusMessage",rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_enabled_smartcard"));
        }
        else
        {
            json.put("smartCardStatus", false);
            json.put("statusMessage",rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_disabled_smartcard"));
        }
        json.put("configuredSmartCardList",SmartCardHandler.getSmartCardList());
        request.setAttribute("RESPONSE_JSON",json);
        return mapping.findForward("SmartCardRows");
    }
    
    /**
     * Builds the settings screen's initial data in a single reply and writes it directly. If any
     * step throws, nothing is written.
     */
    public ActionForward getSmartCardConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
        try {
            JSONObject smartCardDetails = new JSONObject();

            boolean isSmartCardEnabled = SmartCardHandler.isSmartCardEnabled();
            smartCardDetails.put("IS_ENABLED", isSmartCardEnabled);
            smartCardDetails.put("IS_SSL_ENABLED", SSLHandler.isSSLEnabled());
            // Reports a restart as needed only when the feature is on and the handler also reports
            // one.
            smartCardDetails.put("SMARTCARD_NEEDS_RESTART",isSmartCardEnabled && SmartCardHandler.getIsRestartRequired());
            // An empty criteria object is passed, unlike getSmartCardTableConfig, which passes the
            // request's parameters.
            smartCardDetails.put("SMARTCARD_LIST",SmartCardHandler.getSmartCardDetails(new JSONObject()));
            smartCardDetails.put("SMARTCARD_LIST_COUNT",SmartCardHandler.getSmartCardList().size());

            JSONObject details;
            JSONArray domainList = new JSONArray();
            JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
            // Every domain starts with IS_ENABLED false. DOMAIN_ID and DOMAIN_DNS_NAME must be
            // present on each entry, or the loop throws and no reply is written.
            for(int i=0;i < domainDetails.length();i++ )
            {
                JSONObject domDetails = domainDetails.getJSONObject(i);
                details =new JSONObject();
                details.put("IS_ENABLED",false);
                details.put("ID",domDetails.getString("DOMAIN_ID"));
                details.put("DISPLAY_NAME",domDetails.getString("DOMAIN_DNS_NAME"));
                domainList.put(details);
            }
            smartCardDetails.put("DOMAIN_LIST",domainList);
            smartCardDetails.put("MAPPING_ATTIBIUTES_IN_CERTIFICATE",SmartCardHandler.getCertificateMappingAttributes());
            smartCardDetails.put("MAPPING_ATTIBIUTES_IN_AD",SmartCardHandler.getADMappingAttributes());
            CommonUtil.setResponseText(response,smartCardDetails.toString());  
        } catch (Exception e) {
            logger.log(Level.INFO, "",e);
        }
        return mapping.findForward(null);
    }

    public ActionForward getSmartCardTableConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
        try {
            // All request parameters become the criteria for the listing.
            JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
            JSONObject smartCardDetails = new JSONObject();
            smartCardDetails.put("SMARTCARD_LIST",SmartCardHandler.getSmartCardDetails(requestDetails));
            // The count comes from getSmartCardList, not from the SMARTCARD_LIST returned for
            // these criteria.
            smartCardDetails.put("SMARTCARD_LIST_COUNT",SmartCardHandler.getSmartCardList().size());
            CommonUtil.setResponseText(response,smartCardDetails.toString());  
        } catch (Exception e) {
            logger.log(Level.INFO, "",e);
        }
        return mapping.findForward(null);
    }

    public ActionForward addSmartCardConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject result = new JSONObject();
        try{
            JSONObject smartCardConfig = new JSONObject();
            final DynaActionForm addSmartCardForm = (DynaActionForm) form;
            // Unlike addSmartCardConfiguration, the upload is read with get, so it stays in the
            // form.
            final FormFile certFile =(FormFile)addSmartCardForm.get("CERTIFICATE_PATH");
            String config = request.getParameter("SMARTCARD_CONFIG");
            smartCardConfig = new JSONObject(config);            
            InputStream licenseFileContents = certFile.getInputStream();     
            X509Certificate x509Cert = null;

            try {
                x509Cert = X509Certificate.getInstance(licenseFileContents);
            } 
            catch(Exception e) {
                    result.put("eSTATUS","ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed");
                    // Rethrowing after setting eSTATUS lets the outer catch keep this specific
                    // key, because it only fills in the generic failure key when eSTATUS is still
                    // absent.
                    throw e;
            }
    
            final Date expiredOn = x509Cert.getNotAfter();
            final Date currentDate = new Date();
            // Here a notAfter equal to the current instant counts as expired, because now must be
            // strictly before it.
            if(currentDate.before(expiredOn)) {
                // If a mapping attribute is missing, result stays empty and the client receives
                // "{}".
                if (smartCardConfig.has("CRETIFICATE_MAPPING_ATTRIBUTE") && smartCardConfig.has("AD_MAPPING_ATTRIBUTE")) {
                    Long randomAliasName = System.currentTimeMillis();
                    String certificateResult = null;
                    // An already stored certificate is reused instead of being added to the trust store again
                    File existingCertificateFile = SmartCardHandler.getExistingCertificateFile(certFile.getInputStream());
                    if(existingCertificateFile == null )
                    {
                        certificateResult = SmartCardHandler.addCertificateToTrustedStore(response, certFile, certFile.getInputStream(), randomAliasName);
                        logger.log(Level.INFO, "Certificate To Trusted Store is result"+certificateResult);
                    }
                    
                    // certificateResult is dereferenced only when no existing file was found, and
                    // in that case it was assigned above. If the handler returned null, the
                    // resulting exception yields failed_to_add_smartcard.
                    if(existingCertificateFile != null ||  certificateResult.startsWith("Certificate was added to keystore") ) {
                        String fileName = existingCertificateFile != null ? existingCertificateFile.getName() : certFile.getFileName();
                        Long aliasName = SmartCardHandler.getAliasName(fileName);
                        // The alias known for the file name wins, and the timestamp is used only
                        // when the handler has none. For example, a newly added file with no
                        // recorded alias gets randomAliasName, the same alias given to the trust
                        // store.
                        aliasName = aliasName != null ? aliasName : randomAliasName;
                        SmartCardHandler.addSmartCardDetails(x509Cert, smartCardConfig,fileName,aliasName );
                        result.put("sSTATUS","ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard");   
                    }
                    else {                       
                        // This is the handler's raw text, not a resource key like the other status
                        // values.
                        result.put("eSTATUS", certificateResult);
                    }
                    // As in the older upload, the feature is enabled even when the certificate
                    // could not be added.
                    if(!SmartCardHandler.isSmartCardEnabled()) 
                    {
                        SmartCardHandler.enableDisableSmarCard(true);
                    }
                }
            }
            else {
                result.put("eSTATUS","ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired");
            }             
        }
        catch(Exception e) {
               logger.log(Level.INFO, "", e);
               if(!result.has("eSTATUS"))
               result.put("eSTATUS","ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
        }
        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    }

    public ActionForward updateSmartCardConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject result = new JSONObject();
        try {
            JSONObject resquestDetails = JSONUtil.convertRequestToJSON(request);
            // The whole configuration arrives as a JSON string under the request key
            // "UDPATE_SMARTCARD_CONFIG".
            JSONObject smartCardDetails = new JSONObject(resquestDetails.getString("UDPATE_SMARTCARD_CONFIG"));
            String smartCardId, cretMappingAttr, adMappingAttr, ocspServerName;
            JSONObject linkedDomains; Integer ocspServerPort = null; Boolean isEnabled = null;
            smartCardId = smartCardDetails.getString("SMARTCARD_ID");
            cretMappingAttr = smartCardDetails.getString("CRETIFICATE_MAPPING_ATTRIBUTE");
            adMappingAttr = smartCardDetails.getString("AD_MAPPING_ATTRIBUTE");
            // The OCSP name and port are optional here and become null when absent. IS_ENABLED and
            // LINKED_DOMAINS are required, and the domains are passed on as received, without the
            // name-to-ID conversion the older handlers do.
            ocspServerName = smartCardDetails.has("OCSP_SERVER_NAME") ? smartCardDetails.getString("OCSP_SERVER_NAME") : null;
            ocspServerPort = smartCardDetails.has("OCSP_SERVER_PORT") ? smartCardDetails.getInt("OCSP_SERVER_PORT") : null;
            isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
            linkedDomains = (JSONObject) smartCardDetails.getJSONObject("LINKED_DOMAINS");            
            
            if(SmartCardHandler.updateSmartCardDetails(smartCardId, cretMappingAttr, adMappingAttr, ocspServerName, ocspServerPort, isEnabled, linkedDomains)) 
                result.put("sSTATUS","ads.admin.logon_settings.smartcard_settings.update_smartcard_success");
            else 
                result.put("eSTATUS","ads.admin.logon_settings.smartcard_settings.update_smartcard_failed");
            
        } 
        catch(Exception e) {
            logger.log(Level.INFO, "", e);
            result.put("eSTATUS","ads.admin.logon_settings.smartcard_settings.update_smartcard_failed");
        }
        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    }

    public ActionForward deleteSmartCardConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject result = new JSONObject();
        try {
            JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
            // SMARTCARD_ID must parse as a long, or the catch reports delete_smartcard_failed.
            Long smartCardId = smartCardDetails.getLong("SMARTCARD_ID");
            // Unlike deleteSmartCardDetails, this does not turn the feature off when the last
            // configuration is removed.
            SmartCardHandler.deleteSmartCardDetails(smartCardId);                
            result.put("sSTATUS","ads.admin.logon_settings.smartcard_settings.delete_smartcard_success");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            result.put("eSTATUS","ads.admin.logon_settings.smartcard_settings.delete_smartcard_failed");
        }
        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    } 

    public ActionForward enableDisableSmartCardConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject result = new JSONObject();
        try {
            JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
            Long smartCardId = smartCardDetails.getLong("SMARTCARD_ID");
            Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
            // Toggles a single configuration, not the whole feature.
            if(SmartCardHandler.enableDisableSmartCardConfig(smartCardId,isEnabled))
                result.put("sSTATUS","ads.admin.logon_settings.smartcard_settings.enable_disable_success");
            else
                result.put("eSTATUS","ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
        } 
        catch(Exception e) {
            // An exception leaves result empty, so the client receives "{}" with neither sSTATUS
            // nor eSTATUS, unlike the sibling handlers.
            logger.log(Level.INFO, "", e);
        }
        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward enableDisableSmartCard(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject result = new JSONObject();
        try {
            JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
            Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
            // The global switch. The restart flag is included only on success, and it is false
            // whenever the request disables the feature.
            if(SmartCardHandler.enableDisableSmarCard(isEnabled)){
                result.put("SMARTCARD_NEEDS_RESTART",isEnabled && SmartCardHandler.getIsRestartRequired());
                result.put("sSTATUS","ads.admin.logon_settings.smartcard_settings.enable_disable_success");
            }
            else
            {
                result.put("eSTATUS","ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
            }
            
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            result.put("eSTATUS","ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
        }
        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    }

}
