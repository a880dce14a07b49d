/*
 * Commits one user's share of a bulk photo update whose image was staged in
 * ADSMPhotoMgmtTempTable. The request inputs give the operation id, the target attribute and the
 * photo folder. The staged row, found by operation id and object GUID, supplies the image as a hex
 * string or as a file path. For exchangePhoto the file is set through the user's mail server, and
 * on success a scaled thumbnail copy is also saved. With no mail server or an error, the scaled
 * image goes to thumbnailPhoto instead. Other attributes are set straight from the decoded bytes,
 * then the staged row records the outcome, the change is audited and the status text returned.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyPhotoListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class CommitModifyPhotos extends WorkFlowCommitListener{

    public CommitModifyPhotos(){
        // Ties this listener to the bulk photo report through the inherited reportId field.
        reportId = ReportsUtil.MODIFY_BULK_PHOTOS_REPORT_ID.intValue();
    }
    
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        
        StringBuffer message=new StringBuffer();
        ArrayList setAttributeList = new ArrayList();
        // Initial status, returned unchanged when no staged row or image data exists for this user
        // and operation.
        String status = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.photos.status");
        try {

            String OBJECT_GUID =getValue(result, 1145);
            String sAMAccountName = getValue(result, 1006);
            String sid = getValue(result,1144);
            String dn = getValue(result,1004);
            String domainName =(String)result.get(1143);
            String uniqueOperationId = "";
            String photoFolder = "";
            String hostId="",attribute="";
            // The inherited isPostSyncNeeded flag is cleared on every photo commit.
            isPostSyncNeeded = false;
            // Only multi-valued inputs are scanned; labels match case-insensitively, the last
            // match wins, and absent options keep their empty defaults.
            ArrayList <AdmpInput> inputsDetails = (ArrayList)requestActionDetails.get("MultipleInputs");
            for(AdmpInput admpInput : inputsDetails){
                if(admpInput.getIsMultiple() ){
                    ArrayList <FcOption> inputsList = admpInput.getMultipleInput();
                    for(FcOption fcOption : inputsList){
                        if(fcOption.getLabel().equalsIgnoreCase("uniqueOperationId")){
                            uniqueOperationId = fcOption.getValue();
                        }else if(fcOption.getLabel().equalsIgnoreCase("hostId")){
                            hostId = fcOption.getValue();
                        }else if(fcOption.getLabel().equalsIgnoreCase("attributeName")){
                            attribute = fcOption.getValue();
                        }else if(fcOption.getLabel().equalsIgnoreCase("photoFolderName")){
                            photoFolder = fcOption.getValue();
                        }
                    }
                }
            }
            // Both criteria must hold, so the row found belongs to this run and this user.
            Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);        
            crit = crit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"), OBJECT_GUID, 0));        
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPhotoMgmtTempTable", crit);

            Row tmpRow = dataObject.getRow("ADSMPhotoMgmtTempTable");
            // With no staged row both values are empty strings, which makes the check below skip
            // the whole update.
            String hexValOfImage = tmpRow == null ? "" : (String) tmpRow.get("PHOTO_HEX");
            String photoFilePath = tmpRow == null ? "" : (String) tmpRow.get("PHOTO_FILE_PATH");

            // Proceeds when either form of image is present: the file path is used for
            // exchangePhoto and the hex string for every other attribute.
            if(hexValOfImage.length() > 0 || (photoFilePath != null && photoFilePath.length() > 0)){
                byte[] byteArrOfImg = null;
                if(attribute.equalsIgnoreCase("exchangePhoto")) {
                    // exchangePhoto reads its raw bytes from the staged file; they are replaced by
                    // a scaled image whenever a thumbnail is written later.
                    File file = new File(photoFilePath);
                    String fileName = file.getName();
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byteArrOfImg = new byte[(int) file.length()];
                    fileInputStream.read(byteArrOfImg);
                    fileInputStream.close();
                }
                else {
                    // decode the stored hex string into image bytes
                    int hexStrLen = hexValOfImage.length();
                    byteArrOfImg = new byte[hexStrLen / 2];
                    for (int index = 0; index < hexStrLen; index += 2) {
                        // Each pair of hex digits becomes one byte, the first digit shifted left
                        // by four; for example "7f" gives (7<<4)+15 = 127, so the string must hold
                        // an even number of digits.
                        byteArrOfImg[index / 2] = (byte) ((Character.digit(hexValOfImage.charAt(index), 16) << 4) + Character.digit(hexValOfImage.charAt(index + 1), 16));
                    }
                }
                boolean isSuccess = false;
                try {
                    // Status is reset so that an empty status after the branches means full
                    // success, while any text left in it marks a failure or the fallback.
                    status = "";
                    if (attribute.equalsIgnoreCase("exchangePhoto")) {
                        // The mail server is looked up by domain and sAMAccountName, and its
                        // stored server properties go to setExchangePhoto with the file path.
                        String mailServer = ExchangeHandler.getMailServer(domainName, sAMAccountName);
                        if (mailServer!=null) {
                            Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
                            status = ADHandler.setExchangePhoto(domainName, loginId, OBJECT_GUID, photoFilePath, exchangeServerDetails);
                            // An empty status from setExchangePhoto means success; a scaled copy
                            // of the same file is then saved under the folder path with the
                            // attribute name replaced by thumbnailPhoto.
                            if (status.length() == 0) {
                                File file = new File(photoFilePath);
                                String fileName = file.getName();
                                byteArrOfImg = ModifyPhotoListener.getScaledImg(file, fileName.substring(fileName.lastIndexOf(".") + 1), true);
                                UserPhotoMgmtUtil.writePhotoToFile(photoFolder.replace(attribute, "thumbnailPhoto"), byteArrOfImg, OBJECT_GUID);
                            }
                        }

                        // Fallback: with no mail server, or an error from setExchangePhoto, the
                        // scaled image is set on thumbnailPhoto instead and status gathers the
                        // explanation plus a thumbnail-updated note. Because status is then
                        // non-empty, the success block below is skipped and the row is not marked
                        // SUCCESS.
                        if (mailServer==null || !status.equals("")) {

                            if (mailServer==null) {
                                status = status + rb.getString("admp.common.text.some_err_occured_while_setting_exch_photo");
                            } else {
                                status = status + rb.getString(status);
                            }

                            File file = new File(photoFilePath);
                            String fileName = file.getName();

                            // Switching folder and attribute to thumbnailPhoto keeps the saved
                            // file and the directory attribute on the same target for the
                            // fallback.
                            photoFolder = photoFolder.replace(attribute, "thumbnailPhoto");
                            attribute = "thumbnailPhoto";

                            byteArrOfImg = ModifyPhotoListener.getScaledImg(file, fileName.substring(fileName.lastIndexOf(".") + 1), true);

                            ADHandler.setUserPhoto(domainName, loginId, sid, dn, byteArrOfImg, attribute);
                            UserPhotoMgmtUtil.writePhotoToFile(photoFolder, byteArrOfImg, OBJECT_GUID);

                            status = status + " " + rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully");
                        }
                    } else {
                        ADHandler.setUserPhoto(domainName, loginId, sid, dn, byteArrOfImg, attribute);
                    }
                    // Status is still empty only on full success: for exchangePhoto the scaled
                    // image is also saved in the exchangePhoto folder, and for other attributes
                    // the decoded bytes are saved.
                    if (status.equals("")) {
                        UserPhotoMgmtUtil.writePhotoToFile(photoFolder, byteArrOfImg, OBJECT_GUID);
                        status = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.user_photo_updated_successfully");
                        isSuccess = true;
                    }
                }
                catch(LocalizedException ex){
                    ex.printStackTrace();
                    String key = "admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error";
                    // Text already in status means the fallback had started, so the failure is
                    // reported as a thumbnail error after it; otherwise the generic error key is
                    // used. The exception's localized message follows either way.
                    if(status.length()>0) {
                        key = "admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_error";
                        status = status + " ";
                    }
                    status = status + rb.getString(key)+ex.getMessage(rb);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                    // Any other exception replaces the status with a generic error text.
                    status = rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error")+rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
                }
                
                // The row is read again after the directory calls. PHOTO_HEX is cleared so the
                // image no longer stays in the staging table, and RESULT holds SUCCESS or the
                // status text.
                Criteria updateResultCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"), OBJECT_GUID, 0);        
                updateResultCrit = updateResultCrit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0));                
                DataObject resultDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtTempTable", updateResultCrit);
                if(resultDO !=null &&!resultDO.isEmpty() ){
                     
                    Row row = resultDO.getRow("ADSMPhotoMgmtTempTable");
                    row.set("PHOTO_HEX", "");
                    row.set("RESULT",isSuccess ? "SUCCESS" :status);
                    resultDO.updateRow(row);
                    CommonUtil.getPersistence().update(resultDO);
                }
            }
            

            // The audit names the user by sAMAccountName. setAttributeList stays empty in this
            // method, and message is never appended to, so the audit gets an empty message.
            ArrayList modifyAttributeList = new ArrayList();
            Properties p1 = new Properties();
            p1.put("ATTRIB_LDAP_NAME", "sAMAccountName");
            p1.put("ATTRIB_VALUE", sAMAccountName);
            modifyAttributeList.add(p1);
            TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.photo_attribute"), sAMAccountName, domainName, setAttributeList,
                    modifyAttributeList, new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
        }catch(Exception e){            
            e.printStackTrace();
            // Failures outside the inner try, such as a missing MultipleInputs list or a
            // persistence error, end here. The commit is still audited with values read straight
            // from result, and a failing audit is only logged.
            status = rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error")+rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
            try {
                TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.photo_attribute"), getValue(result, 1006), (String) result.get(1143), setAttributeList,
                        new ArrayList(), new ArrayList(), status, (Long) audit_info.get("object_id"), auditDataObj, rb);
            } catch (Exception auditEx) {
                auditEx.printStackTrace();
            }
        }
        
        // Returns the success text, the collected error and fallback text, or the initial status
        // when nothing was staged.
        return  status;
    }

}
