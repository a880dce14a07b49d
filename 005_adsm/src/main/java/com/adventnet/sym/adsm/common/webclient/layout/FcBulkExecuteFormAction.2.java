package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action for the bulk create or modify form. Each handler reports its outcome by
 * filling the CSV status object held in the session form bean, and always returns a null forward.
 */
public class FcBulkExecuteFormAction extends DispatchAction {

    private Logger log = Logger.getLogger("FcLogger");
    // Reads the uploaded CSV, validates its header, rows and attribute values, then adds the objects for bulk execution
    public ActionForward csvImport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        boolean status=false;
        String errorMsg=null;
        DataObject dataObj=null;
        InputStream stream = null;
        UploadedFileItem uploadedFileItem = null;
        File file = null;
	try
	{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle( request );
            Long loginId = ClientUtil.getSessionLoginId(request);
            ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);    
            JSONObject currentCSVStatusObj=fcBulkExecuteFormBean.getCurrentCSVStatusObj();
            Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
            String domainName = fcBulkExecuteFormBean.getDomainName();
            Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
            Long selectedLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
            // The demo check comes before the upload is read, so in demo mode the file is never
            // opened.
            if(CommonUtil.isDemo())
            {
                FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.common.alert.this_option_disable_online_demo")), "");
                return null;
            }
            // Only the first uploaded file is used. Without a multipart attribute the stream stays
            // null and the reader is built on it anyway.
            if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
                ArrayList<UploadedFileItem> filesList =(ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
                uploadedFileItem=filesList.get(0);
                file = uploadedFileItem.getUploadedFile();
                stream = new FileInputStream(file);
            }

            String fileEncoding = request.getParameter("fileEncoding");
            boolean isCsvImportAndValidate=false;
            // A missing validateOption parameter leaves validation-on-import off. Any value other
            // than "true" (case ignored) also gives false.
            if(request.getParameter("validateOption") != null){
                isCsvImportAndValidate=Boolean.valueOf(request.getParameter("validateOption"));
            }
            fcBulkExecuteFormBean.setCsvValidationOption(isCsvImportAndValidate);
            CSVReader csvReader = new CSVReader(stream,fileEncoding,rb);
            Vector headerVector = new Vector();
            Vector valuesVector = new Vector();
            int headerSize = 0;
            ArrayList<Vector> list = new ArrayList<Vector>();

            try{
                headerVector = csvReader.getAllFieldsInLine();
                headerSize=headerVector.size();
            } catch(Exception e){
                // An EOFException on the first line means the file is empty. The header vector
                // then stays empty and the header check below rejects it. Any other read failure
                // is reported as a badly saved file.
                if(!(e instanceof EOFException)){
                    e.printStackTrace();
                    csvReader.close();
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.mgmt.csv_import.common.statmsg.open_csv_in_notepad_and_save_in_correct_format")), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }else{
                    csvReader.close();
                }
            }

            JSONObject CSVStatusObj = FcValidation.validateCSVHeader(headerVector,rb);
            if(!CSVStatusObj.getBoolean("status")){
                FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, CSVStatusObj.getJSONArray("errorMsg"), CSVStatusObj.getString("extraInfo"));
                return null;
            }

            // Reads until EOFException, which is the normal end of data. Every data row must have
            // exactly as many fields as the header. A row with 3 fields under a 4-column header
            // stops the import.
            try{
                while(true){
                    valuesVector = csvReader.getAllFieldsInLine();
                    if(valuesVector.size()==headerSize){
                        list.add(valuesVector);
                    }else{
                        csvReader.close();
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal")), rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal_reasons"));
                        return null;
                    }
                }

            }catch(EOFException e){
                csvReader.close();

            }
            catch(IOException e){
                errorMsg = e.getMessage();
                int fieldIndex=csvReader.getFieldIndex();
                // The reader's field index shows where parsing failed. An index at or past the
                // header width means the row has extra fields, so the width error is shown. A
                // smaller index names the header attribute and the line number in the format
                // error.
                if(fieldIndex >= headerSize){
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal")), rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal_reasons"));
                    return null;
                }else{
                    String errorAttr = (String)headerVector.get(fieldIndex);
                    String message = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.incorrect_format_specified_for_attribute"), errorAttr, csvReader.getLineCount());
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(message), errorMsg);
                    return null;
                }

            }
            catch(Exception e){
                if(!(e instanceof EOFException)){
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                    csvReader.close();
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorMsg), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }else{
                    csvReader.close();
                }
            }

            // A header with no data rows is rejected, so every later loop sees at least one row.
            if(list.isEmpty()){
                FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows")), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                return null;
            }
            // These columns must hold distinguished names. Each value is parsed as an LdapName
            // only to check its syntax. The first bad value stops the import and names the
            // attribute in the message.
            String[] dnFormatAttributes = new String[] {"ouName","member","joinToDomain","fullPermission","sendAs","publicDelegates","authOrig","unauthOrig"};

            for(int i=0; i<dnFormatAttributes.length;i++) 
            {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, dnFormatAttributes[i]);
                if(index != -1)
                {
                    try {
                        Iterator itr = list.iterator();
                        while (itr.hasNext()) 
                        {
                            Vector current = (Vector) itr.next();
                            Object obj =  current.get(index);
                            String value = obj.toString();
                            // "member" may hold several DNs in one cell. Each one is checked
                            // separately after quotes are stripped.
                            if(dnFormatAttributes[i].equalsIgnoreCase("member"))
                            {
                                String[] multiValuesArray = com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil.getMultiValuesFromCSV(value);
                                for(int j=0;j<multiValuesArray.length;j++)
                                {
                                    String groupDN = multiValuesArray[j];
                                    // Removes runs of double quotes at both ends, so
                                    // "\"CN=a,DC=b\"" becomes CN=a,DC=b. Quotes inside the value
                                    // are kept.
                                    groupDN = groupDN.replaceAll("(^\"+)|(\"+)$", "");
                                    // The object is discarded. Only a possible
                                    // InvalidNameException matters.
                                    new LdapName(groupDN);
                                }                                
                            }
                            else
                            {
                                new LdapName(value);
                            }
                        }
                    }catch(javax.naming.InvalidNameException e)
                    {
                        StringBuilder msg = new StringBuilder();
                        msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format"),dnFormatAttributes[i]));
                        msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
                        msg.append(rb.getString("admp.common.text.learn_more"));
                        msg.append("</a>");
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
                        return null;
                    }catch(Exception e)
                    {
                        errorMsg = e.getMessage();
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorMsg), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                        return null;
                    } 
                }

            }  
            JSONObject statusObject = FcLayoutAuth.convertNameToDN(list,headerVector,domainName,loginId);

            // Everything from here to the successful return runs only when the name-to-DN
            // conversion returns a non-empty result. A null or empty result falls through to the
            // error below the block, which asks for values in DN or sAMAccountName form.
            if((statusObject != null) && (statusObject.length() !=0))
            {
                if(statusObject.has("ERROR_KEY"))
                {
                    StringBuilder msg = new StringBuilder();
                    Object[] params = (Object[])statusObject.get("ERROR_KEY_PARAMS");
                    msg.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")),params));
                    msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
                    msg.append(rb.getString("admp.common.text.learn_more"));
                    msg.append("</a>");	
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
                    return null;
                }

            // This stays an empty object when either column of a pair is missing, so the
            // has("ERROR_LINE") checks are false. The same object is reused for the proxyAddresses
            // pair.
            JSONObject duplicateStatus = new JSONObject();
            // A row may not both add and remove the same group. The check runs only when both
            // columns are present.
            if(FcExecuteFormFlow.getLdapNameIndex(headerVector, "memberOf") != -1 && FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeMemberOf") != -1)
            {
                duplicateStatus = FcLayoutAuth.checkForDuplicates(list,headerVector,"memberOf","removeMemberOf",true);
            }
            if(duplicateStatus.has("ERROR_LINE"))
            {	
                StringBuilder msg = new StringBuilder();
                // ERROR_LINE is cast straight to int, so checkForDuplicates must store it as an
                // Integer.
                int errorLine = (int)duplicateStatus.get("ERROR_LINE");
                Object[] params = {errorLine,"memberOf"};
                msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.add_remove_same_value"),params));
                msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
                msg.append(rb.getString("admp.common.text.learn_more"));
                msg.append("</a>");
                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),"");
                return null;
            }

            // Same rule for proxy addresses: a value may not be both added and removed.
            if(FcExecuteFormFlow.getLdapNameIndex(headerVector, "proxyAddresses") != -1 && FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeProxyAddresses") != -1 )
            {
                duplicateStatus = FcLayoutAuth.checkForDuplicates(list,headerVector,"proxyAddresses","removeProxyAddresses",true);
            }

            if(duplicateStatus.has("ERROR_LINE"))
            {	
                StringBuilder msg = new StringBuilder();
                int errorLine = (int)duplicateStatus.get("ERROR_LINE");
                Object[] params = {errorLine,"proxyAddresses"};
                msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.add_remove_same_value"),params));
                msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
                msg.append(rb.getString("admp.common.text.learn_more"));
                msg.append("</a>");
                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),"");
                return null;
            }  

            // The two arrays are parallel. The error key at position i belongs to the attribute at
            // position i. Only "true" or "false" (case ignored) is accepted. An empty cell is
            // rejected too.
            String[] checkBoxAttributes =new String[] {"preventDeletion","MFAEnabled"};  
            String[] checkBoxAttributesErrorMsg =new String[] {"admp.mgmt.automation.robo.error_code.incorrect_prevent_deletion","admp.mgmt.automation.robo.error_code.incorrect_enable_mfa"};
            for(int i=0;i<checkBoxAttributes.length;i++)
            {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, checkBoxAttributes[i]); 
                if(index != -1)
                {
                    Iterator itr = list.iterator();
                    while (itr.hasNext()) {
                        Vector current = (Vector) itr.next();
                        Object obj =  current.get(index);
                        String value = obj.toString();
                        int flag=0;

                        try
                        {
                            if(value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))
                            {
                                continue;
                            }
                            else
                            {
                                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(rb.getString(checkBoxAttributesErrorMsg[i])),"");
                                return null;
                                }
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                            errorMsg = e.getMessage();
                            FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorMsg), "");
                            return null;
                                }

                        }

                }
                }
                // Modification mode also accepts "1" and "0" for the checkbox attributes listed in
                // FcBulkExecuteFormFlow.
                if(fcBulkExecuteFormBean.getIsModification())                  
                {
                for(int i=0;i<FcBulkExecuteFormFlow.checkboxAttributesArray.length;i++)
                    {
                        int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, FcBulkExecuteFormFlow.checkboxAttributesArray[i]); 
                        if(index != -1)
                        {
                        Iterator itr = list.iterator();
                        while (itr.hasNext()) {
                            Vector current = (Vector) itr.next();
                            Object obj =  current.get(index);
                            String value = obj.toString();
                            if(value != null && (value.equals("1") || value.equalsIgnoreCase("true")))
                            {
                                continue;
                            }
                            else if(value != null && (value.equals("0") || value.equalsIgnoreCase("false")))
                            {
                                continue;
                            }
                            else
                            {
                                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.checkbox_field_value_is_not_valid"), FcBulkExecuteFormFlow.checkboxAttributesArray[i])),"");
                                return null;
                                }
                            }
                        }
                    }
                }


            // Country columns are checked together when any one of them is present, so that the
            // related values in each row can be compared.
            int countryCodeIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "countryCode");
            int coIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "co");
            int cIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "c");
            if(countryCodeIndex != -1 || coIndex != -1 || cIndex != -1)
            {
                String errorMsg1 = FcLayoutAuth.validateCountryValues(countryCodeIndex, coIndex, cIndex, list, rb);
                if(!errorMsg1.isEmpty())
                {
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorMsg1), "");
                    return null;
                }
            }

            // A templateName column lets each row pick its own template. Every name must exist in
            // the category and be permitted for this login, in workflow or normal mode. The flag
            // is passed on so that rows are added per template.
            int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
            boolean isTemplateNameHeaderAvailable = false;
            if (templateNameHeaderIndex != -1) {
                isTemplateNameHeaderAvailable = true;
                JSONObject layoutAuthorizationDetails = FcLayoutAuth.validateTemplateNames(templateNameHeaderIndex, list, templateCategoryId, loginId, domainName, rb, fcBulkExecuteFormBean.getIsWorkFlowMode());
                if (layoutAuthorizationDetails.has("inValid")) {
                    String templateName = layoutAuthorizationDetails.getString("templateName");
                    int rowIndex = layoutAuthorizationDetails.getInt("rowIndex");
                    // Template names come from the file and are HTML-encoded before they appear in
                    // the status message.
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_valid"),templateName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                } else if (layoutAuthorizationDetails.has("unAuthorized")) {
                    String templateName = layoutAuthorizationDetails.getString("templateName");
                    int rowIndex = layoutAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_authorized"),templateName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }

            // The header is copied to a String[] so the action ids of the columns can be looked
            // up.
            Object[] attribObjArray = headerVector.toArray(new String[headerVector.size()]);
            String[] attribArray = Arrays.copyOf(attribObjArray, attribObjArray.length, String[].class);
            HashMap attribAndActionMap = FcLayoutUtil.getActionIdMapByLdapNames(templateCategoryId, attribArray,fcBulkExecuteFormBean.getIsModification());
            // In modification mode the bean keeps the list of attributes the CSV changes.
            if(fcBulkExecuteFormBean.getIsModification())                  
            {
                Set<String> attribLdapNames = attribAndActionMap.keySet();
                ArrayList csvLdapNames = new ArrayList<>(attribLdapNames);
                
                // The two arrays are parallel. When the cloud-style name and the directory name of
                // the same attribute are both present, only the directory name is kept. For
                // example, with both "Title" and "title", only "title" stays.
                String [] o365LdapNames = {"Department", "DisplayName", "Password", "PostalCode", "StreetAddress", "Title","UserPrincipalName"};
                String [] adLdapnames = {"department", "displayName", "password","postalCode", "streetAddress", "title","userPrincipalName"};
                for(int i=0;i<o365LdapNames.length;i++){
                    if(csvLdapNames.contains(o365LdapNames[i]) && csvLdapNames.contains(adLdapnames[i])){
                        csvLdapNames.remove( o365LdapNames[i] );
                    }
                }
                // Header columns with no action mapping are still added, compared without regard
                // to case. Any casing of useraccountcontrol is stored as "userAccountControl".
                Set<String> lowerCaseLdapNames = new HashSet<>();
                for (String s : attribLdapNames) {
                    lowerCaseLdapNames.add(s.toLowerCase());
                }
                
                Iterator attribArrayIterator = headerVector.iterator();
                while (attribArrayIterator.hasNext()){
                    String ldapName=(String)attribArrayIterator.next();
                    if (!lowerCaseLdapNames.contains(ldapName.toLowerCase()))
                    {
                        if(ldapName.equalsIgnoreCase("useraccountcontrol")){
                            csvLdapNames.add("userAccountControl");
                        }else{
                            csvLdapNames.add(ldapName);
                        }
                    }
                }
                fcBulkExecuteFormBean.setCsvLdapNames(csvLdapNames);
            }
            
            // Under OU-based delegation, allowed OUs come from the rights on the specific action
            // rather than from the technician's general OU list.
            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            int OUNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
            boolean isExcludeChildOu = false;
            if(OUNameHeaderIndex != -1)
            {
                ArrayList ouList = new ArrayList();
                HashMap ouAndExcludeMap = null;
                // In workflow mode the requester's OU list and the exclude-child-OU setting apply.
                // Delegation per action is not consulted.
                if(fcBulkExecuteFormBean.getIsWorkFlowMode()) {
                    ouList = WFRequesterUtil.getOUListDN(domainName,loginId);
                    isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId);
                } else
                {
                    Long ouNameActionId = (Long)attribAndActionMap.get("OUName");
                    // Delegation per action applies only when the OUName column maps to a real
                    // action, meaning an id other than 0.
                    if(isOUDelegation && ouNameActionId != 0L)
                    {
                        ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,ouNameActionId,authObject);
                        if(ouAndExcludeMap != null)
                        {
                            ouList = new ArrayList(ouAndExcludeMap.keySet());
                        }                  
                    }
                    else
                    {
                        ouList = HelpdeskUtil.getOUList(domainName,loginId);
                    }
                }
                // A null or empty OU list skips the OU rights check entirely.
                if(ouList != null && ouList.size() != 0)
                {
                    String defaultDomainNamingContext = com.adventnet.sym.adsm.common.server.util.DomainUtil.getDefaultNamingContext(domainName);              
                    JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex,list,ouList,defaultDomainNamingContext,false,isExcludeChildOu,ouAndExcludeMap);
                    boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
                    if(!isAllOusAuthorized)
                    {
                        String ouName = OUNameAuthorizationDetails.getString("ouName");
                        // An empty OUName is allowed when modifying, since an existing object may
                        // keep its OU. It is only logged. In create mode it is reported as
                        // unauthorised.
                        if(ouName.isEmpty() && fcBulkExecuteFormBean.getIsModification())
                            log.log(Level.INFO, "empty OUName in csv for user modification");
                        else{
                            int rowIndex = OUNameAuthorizationDetails.getInt("rowIndex");
                            String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.ou_name_is_not_authorized"),ouName,rowIndex));
                            FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                            return null;
                        }
                    }
                }

                String containerName=null;
               //to check if all user objects has same ou, if all same ou then assign the same ou in container 
                try{
                    Iterator ouNameIterator = list.iterator();
                    while(ouNameIterator.hasNext()){
                        Vector current =(Vector)ouNameIterator.next();
                        String ouNameString = current.get(OUNameHeaderIndex).toString(); 
                        if(containerName==null){
                            containerName = ouNameString;
                        }else {
                            if(containerName.equalsIgnoreCase(ouNameString))
                                containerName = ouNameString;
                            else{
                                containerName = "";
                            }
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                // The result stays null only if the first row could not be read. In that case the
                // domain's CN=Users container is used.
                if(containerName == null)
                    containerName="CN=Users,"+com.adventnet.sym.adsm.common.server.util.DomainUtil.getDefaultNamingContext(domainName);
                fcBulkExecuteFormBean.setContainerName(containerName);
            }

            // Groups to add are checked against the login's group rights, using the memberOf
            // action when delegation is on.
            int memberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "memberOf");	
            if(memberOfHeaderIndex != -1)
            {
                Long memberOfActionId = (Long)attribAndActionMap.get("memberOf");
                JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex,list,loginId,domainName,fcBulkExecuteFormBean.getIsWorkFlowMode(),false,memberOfActionId,isOUDelegation,authObject);
                boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
                if(!isAllGroupsAuthorized)
                {
                    String groupName = groupAuthorizationDetails.getString("groupName");
                    int rowIndex = groupAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.group_name_is_not_authorized"),groupName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }     

            // JoinToDomain values must be permitted and must also resolve to real users or groups.
            // The lookups from DN to GUID found here go on to the add step.
            int JTDHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "JoinToDomain");
            JSONObject userDnToGuid = new JSONObject();
            JSONObject groupDnToGuid = new JSONObject();
            ArrayList<JSONObject> objectProps = new ArrayList<JSONObject>();
            if(JTDHeaderIndex != -1)
            {
                Long JTDActionId = (Long)attribAndActionMap.get("JoinToDomain");
                JSONObject authorizationDetails = FcLayoutAuth.isAuthorizedMember(JTDHeaderIndex, list, authObject,fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId,isOUDelegation,JTDActionId);
                boolean isAuthorized = authorizationDetails.getBoolean("isAllMembersAuthorized");
                if(!isAuthorized)
                {
                    String name = authorizationDetails.getString("memberName");
                    int rowIndex = authorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.JTD_is_not_authorized"),name,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
                //validate the DN of the JoinToDomain attribute
                JSONObject validationDetails = FcLayoutAuth.isValidUserorGroup(JTDHeaderIndex,list,domainName);
                boolean isValid = validationDetails.getBoolean("isAllDnsAreValid");
                if(!isValid)
                {
                    int rowIndex = validationDetails.getInt("rowIndex");
                    String DnValue = validationDetails.getString("DnName");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.JTD_is_not_authorized"),DnValue,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
                userDnToGuid = (JSONObject)validationDetails.get("userDetails");
                groupDnToGuid = (JSONObject)validationDetails.get("groupDetails");

            }
            // objectProps always holds two objects, users first and then groups. Both are empty
            // when there is no JoinToDomain column.
            objectProps.add(userDnToGuid);
            objectProps.add(groupDnToGuid);
            // Groups to remove are checked with the removal flag set, so removal rights apply
            // instead of add rights.
            int remMemberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeMemberOf");	
            if(remMemberOfHeaderIndex != -1)
            {
                Long removeMemberOfActionId = (Long)attribAndActionMap.get("removeMemberOf");
                JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(remMemberOfHeaderIndex,list,loginId,domainName,fcBulkExecuteFormBean.getIsWorkFlowMode(),true,removeMemberOfActionId,isOUDelegation,authObject);
                boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
                if(!isAllGroupsAuthorized)
                {
                    String groupName = groupAuthorizationDetails.getString("groupName");
                    int rowIndex = groupAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.group_name_is_not_authorized"),groupName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }   
            int memberHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "member");
            if(memberHeaderIndex != -1)
            {
                Long attribActionId = (Long)attribAndActionMap.get("member");
                // The member check always passes non-workflow mode and a null login id. It uses
                // only the auth object and the action's delegation.
                JSONObject memberAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(memberHeaderIndex,list,FcExecuteFormFlow.getAuthObject(request),false,null,isOUDelegation,attribActionId);
                boolean isAllMembersAuthorized = memberAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                if(!isAllMembersAuthorized)
                {
                    String memberName = memberAuthorizationDetails.getString("memberName");
                    int rowIndex = memberAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.member_name_is_not_authorized"),memberName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }   
			
            int managedByIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "managedBy");
            if(managedByIndex != -1)
            {
                Long managedByActionId = (Long)attribAndActionMap.get("managedBy");
                JSONObject managedByAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managedByIndex, list, FcExecuteFormFlow.getAuthObject(request),fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId,isOUDelegation,managedByActionId);
                boolean isAuthorized = managedByAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                if(!isAuthorized)
                {
                    String memberName = managedByAuthorizationDetails.getString("memberName");
                    int rowIndex = managedByAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.managedBy_name_is_not_authorized"),memberName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }   

            // These columns name other directory objects. The distribution-list style columns go
            // through the member check. manager, altRecipient, publicDelegates, sendAs and
            // fullPermission go through the user check. The same domainOUList table is passed to
            // every user check in this loop.
            String[] csvHeaders = {"manager","authOrig","unauthOrig","dLMemSubmitPerms","dLMemRejectPerms","altRecipient","publicDelegates","sendAs","member","fullPermission"};
            Hashtable domainOUList = new Hashtable();    
            for(int headers=0;headers<csvHeaders.length;headers++)
            {
                        int headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, csvHeaders[headers]);
                        if(headerIndex != -1)
                {
                                    Long attribActionId = (Long)attribAndActionMap.get(csvHeaders[headers]);
                                    if(csvHeaders[headers].equalsIgnoreCase("authOrig") || csvHeaders[headers].equalsIgnoreCase("unauthOrig") || csvHeaders[headers].equalsIgnoreCase("member") || csvHeaders[headers].equalsIgnoreCase("dLMemSubmitPerms") || csvHeaders[headers].equalsIgnoreCase("dLMemRejectPerms"))
                {
                        JSONObject objectAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(headerIndex,list,FcExecuteFormFlow.getAuthObject(request),fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId,isOUDelegation,attribActionId);
                        boolean isAllObjectsAuthorized = objectAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                        if(!isAllObjectsAuthorized)
                        {
                            JSONObject errorString = new JSONObject();
                            String objectName = objectAuthorizationDetails.getString("memberName");
                            int rowIndex = objectAuthorizationDetails.getInt("rowIndex");
                            String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.object_name_is_not_authorized"), objectName, rowIndex));
                            errorString.put ("errorMsg", error);
                            FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                            return null;        
                        }   
                        
                    }
                    else
                    {
                            HashMap ouAndExcludeMap = null;
                            // Delegated OUs for the action are looked up only when the column maps
                            // to a real action, meaning a non-null id other than 0. Otherwise a
                            // null map is passed.
                            if(isOUDelegation && attribActionId != null && attribActionId != 0L)
                            {
                                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,attribActionId,authObject);
                            }
                    JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(headerIndex,list,null,domainOUList,fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId,ouAndExcludeMap);
                    boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
                    if(!isAllUsersAuthorized)
                    {
                        String userName = userAuthorizationDetails.getString("userName");
                        int rowIndex = userAuthorizationDetails.getInt("rowIndex");
                        // The message names the value, the column and the row. The whole text is
                        // HTML-encoded because the value comes from the file.
                        String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.user_name_is_not_authorized"),userName,csvHeaders[headers],rowIndex);
                        if(error != null && !error.isEmpty())
                        {
                            error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(error);
                        }
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                        return null;
                    }
                    }

                }
            }
            String[] groupTypeAttr = {"groupType"};
            // Only these exact strings are accepted. The text must match, so extra spaces or
            // leading zeros fail.
            String[] groupTypeVals = {"2","4","8","-2147483646","-2147483644","-2147483640"};            
            for(int i=0; i<groupTypeAttr.length;i++) 
            {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, groupTypeAttr[i]);
                if(index != -1)
                {
                    Iterator itr = list.iterator();
                    // Row numbers in errors count data rows from 1 and do not include the header.
                    int rowIndex = 0 ;
                    while (itr.hasNext()) {
                        Vector current = (Vector) itr.next();
                        Object obj =  current.get(index);
                        String value = obj.toString();
                        int flag=0;
                        try{

                            rowIndex+=1;
                            if(Arrays.asList(groupTypeVals).contains(value))
                            {
                                continue;
                            }
                            else{
                                String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.incorrect_group_type"),rowIndex);
                                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                                return null;
                            }
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            }

            String[] exchangeHeaders = new String[] {"msExchOmaAdminWirelessEnable","msExchArchiveDatabaseLink"};
            for(int idx=0; idx<exchangeHeaders.length;idx++) 
            {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector,exchangeHeaders[idx]);
                if(index != -1)
                {
                    Iterator itr = list.iterator();
                    int rowIndex = 0 ;
                    boolean isValid = Boolean.valueOf(true);
                    String error = "";
                    while (itr.hasNext()) {
                        Vector current = (Vector) itr.next();
                        Object obj =  current.get(index);
                        String value = obj.toString();
                        try{
                            rowIndex+=1;
                            if(exchangeHeaders[idx].equalsIgnoreCase("msExchOmaAdminWirelessEnable"))
                            {
                                // Mobile services accepts an empty cell or a whole number from 0
                                // to 15 inclusive. "16", "-1" and "abc" are rejected.
                                error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.incorrect_mobile_services_value"),rowIndex);
                                if(value == null || value.equalsIgnoreCase("")){
                                    continue;
                                }
                                else{
                                    try{
                                        int val = Integer.parseInt(value);
                                        if(val >= 0 && val <=15)
                                            continue;
                                        else
                                            isValid = Boolean.valueOf(false);
                                    }catch(Exception parseException)
                                    {
                                        isValid = Boolean.valueOf(false);
                                    }

                                }
                            }
                            else
                            {
                                // The archive database accepts "0" or a DN whose display name
                                // resolves to something non-empty. The error text is built before
                                // the check, so it always names the current row.
                                error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.mailbox_store_value_is_not_valid"),value,rowIndex));
                                String mailboxStoreName = FcLayoutUtil.getDisplayNameFromDN(value);
                                if(value == null || value.equalsIgnoreCase("0") || !mailboxStoreName.isEmpty())
                                    continue;
                                else{
                                    isValid = Boolean.valueOf(false);
                                }
                            }
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                            return null;
                        }
                        //to terminate the loop
                        if (!isValid) {
                            break;
                        }

                    }
                    if(!isValid) 
                    {
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                        return null;
                    }
                }
            }
            dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().constructDataObject();
            JSONObject errorDetailsObj = new JSONObject();
            // In workflow mode the add step skips the authorization check.
            boolean checkAuthroziation = true;
            if(fcBulkExecuteFormBean.getIsWorkFlowMode())
            {
                checkAuthroziation = false;
            }
            // Adds every row to the new data object and fills errorDetailsObj on failure. Only
            // after this succeeds is the import marked successful.
            status = FcBulkExecuteFormFlow.addObjectDetails(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list,templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthroziation,fcBulkExecuteFormBean.getDPValues(),objectProps,fcBulkExecuteFormBean.getIsModification());
            if (!status) {
                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, errorDetailsObj.getJSONArray("errorMsg"), "");
                return null;
            } else {
                // The status object lives in the session bean, so a duplicate-row note left over
                // from a previous import is removed when this import has none.
                currentCSVStatusObj.put("status", true);
                currentCSVStatusObj.put("errorMsg", new JSONArray().put("Success"));
                if(errorDetailsObj.has("duplicateRowErrorMsg"))
                {
                    currentCSVStatusObj.put("duplicateRowErrorMsg", errorDetailsObj.getString("duplicateRowErrorMsg"));
                }
                else
                    currentCSVStatusObj.remove("duplicateRowErrorMsg");
            }
            // Resets paging so the imported rows are shown from the first one.
            fcBulkExecuteFormBean.setStartIndex(1);
            if(PrivacyHandler.getInstance().isExportAuditEnabled()) {
                String actionText = "";
                String moduleName = "admp.common.text.mgmt";
                if(fcBulkExecuteFormBean.getIsWorkFlowMode()){
                    moduleName = "admp.common.text.workflow";
                }
                // The audit action text depends on the template category. A category that matches
                // none of these is still audited, but with an empty action text.
                if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
                    actionText = "admp.reports.report_actions.create_request.options.create_bulk_user";
                } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) {
                    actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_ou";
                } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
                    actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_contacts";
                } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
                    actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_groups";
                } else if(fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId)== 0){
                    actionText="admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_comp";
                }
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.getLoginUserName(loginId),request.getRemoteAddr(), moduleName, actionText, com.adventnet.sym.adsm.common.server.reports.ReportsUtil.BULK_USER_CREATION_REPORT_ID, "-", true, uploadedFileItem.getFileName(), "csv", "-",list.size());
            }
            return null;
            }
            // Reached only when the name-to-DN conversion returned null or an empty object. The
            // import is rejected with the DN or sAMAccountName hint and the DN example.
            StringBuilder msg = new StringBuilder();
            msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname")));
            msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
            msg.append(rb.getString("admp.common.text.learn_more"));
            msg.append("</a>");
            FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
            return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
