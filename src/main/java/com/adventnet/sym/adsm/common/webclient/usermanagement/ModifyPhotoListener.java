/*
 * Handles user photo management for directory users: changing or clearing one user's photo,
 * running a bulk photo update on a background thread, and listing users with filters, paging and a
 * licence cap. Photo bytes come from staged rows in ADSMPhotoMgmtTempTable keyed by
 * MGMT_UNIQUE_ID, or from per-domain cache files under the web application's temp folder. Writes
 * go through ADHandler. The exchangePhoto attribute has a special path that falls back to
 * thumbnailPhoto when there is no mail server or the write returns a status key. Every change is
 * audited, and the audit and object ids then drive orchestration, notification and custom-action
 * triggers. The bulk run and its stop request share state only through the static
 * operationStatusHash and the temp table's RESULT column.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import net.sf.image4j.codec.ico.ICODecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ModifyUserListener; sIMFLogger is not declared here and comes from the superclass chain.
 * The instance fields are written by doBulkMgmt, and the static helpers can be used without an
 * instance.
 */
public class ModifyPhotoListener extends ModifyUserListener 
{
        /**
         * Set to true by doBulkMgmt and not read anywhere in this class.
         */
        boolean isAuthorised;
        /**
         * Login of the operator who started the bulk run; copied into each Action so the worker
         * thread does not depend on later changes to this field.
         */
        Long loginId;
        /**
         * Report id recorded by doBulkMgmt. The per-call methods take their own reportId parameter
         * instead of reading this field.
         */
        Integer reportId;
        /**
         * Bundle saved by doBulkMgmt and handed to the Action thread, which resolves every status
         * message and error key through it.
         */
        AdventNetResourceBundle rb;
        /**
         * Shared logger used only by deleteExchCacheFolder to report whether the cache folder was
         * removed.
         */
        protected static Logger logger = Logger.getLogger("ADMangLogger"); 
        /**
         * Run state of each bulk operation, keyed by uniqueOperationId and shared by all instances
         * and threads. doBulkMgmt puts RUNNING, Action.run breaks out of its loop when it finds
         * STOP (any case), and Action.run removes the key in its finally block. Hashtable
         * synchronises each single call, so a put from a request thread is seen by the worker at
         * its next check.
         */
        public static Hashtable<String, String> operationStatusHash = new Hashtable<String, String>();

        /**
         * Updates one user's photo attribute and returns JSON with SID_STRING, samAccountName,
         * OBJECT_GUID, isSuccess, isThumbnailSuccess and resultStr. A non-empty fileExtn means a
         * fresh upload staged in the temp table under uniqueOperationId; an empty one means the
         * cached file for the GUID is reused. x, y, w and h are crop values to be scaled against
         * the real image size. Auditing and the triggers run after the try block whatever its
         * outcome, and exceptions from those steps reach the caller.
         */
        public JSONObject updateSinglePhoto(String domainName,Long loginId, Integer reportId, String uniqueOperationId, HttpServletRequest request, String sidString, String objectGuid, String samAccountName, String photoAttribute,String fileExtn,int x, int y, int w, int h, AdventNetResourceBundle rb) throws Exception
        {
            // These locals are declared outside the try so the finally block and the audit section
            // below can still read them after an exception.
            JSONObject resultObj=new JSONObject();
            String resultStr="";
            boolean isSuccess=false;
            boolean isThumbnailSuccess=false;
            // Left empty until the SID lookup succeeds. The audit section checks for empty to
            // decide whether to look the DN up again.
            String dn = "";
            try
        {
                String photoHex = "";
                String mailServer = null;
                String photoFilePath="";
                // The GUID is later joined directly to a folder path, so it is checked first. The
                // exception thrown here is caught by the generic handler below and reported as the
                // generic error text.
                if(!CommonUtil.isValidGuid(objectGuid)){
                    throw new Exception("Invalid Guid");
                }
                // A supplied extension marks an uploaded file, so the bytes come from the staged
                // row for this operation. PHOTO_FILE_PATH is read here as well because the
                // exchangePhoto branch reads the file rather than the hex.
                if(fileExtn != null && fileExtn.length() > 0) {
                    Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
                    DataObject dataObject = CommonUtil.getPersistence().get("ADSMPhotoMgmtTempTable", crit);
                    Row row = dataObject.getRow("ADSMPhotoMgmtTempTable");
                    photoHex = (String)row.get("PHOTO_HEX");
                    photoFilePath = (String)row.get("PHOTO_FILE_PATH");
                }
                else {
                    // Without an extension the photo is read from the attribute's cache folder.
                    // For exchangePhoto the file path is the folder plus the GUID, the same naming
                    // used by UserPhotoMgmtUtil.writePhotoToFile further down.
                    String photoFolder = getPhotoFolder(request,domainName,photoAttribute);
                    photoHex = getPhotoFileAsHex(photoFolder,objectGuid);
                    photoFilePath = photoFolder+objectGuid;
                }
                byte[] byteArrOfImg=null;
                // Every attribute except exchangePhoto is rebuilt from hex, two characters per
                // byte. Example: "ff" gives Character.digit 15 shifted left by 4 (240) plus 15, so
                // 255, stored as byte -1. An odd-length string makes the final charAt(indx1+1)
                // throw, which lands in the generic catch.
                if(!photoAttribute.equalsIgnoreCase("exchangePhoto"))
                {
                    int hexStrLen=photoHex.length();
                    byteArrOfImg=new byte[hexStrLen/2];

                    for(int indx1=0;indx1<hexStrLen;indx1+=2)
                    {
                        byteArrOfImg[indx1/2]=(byte)((Character.digit(photoHex.charAt(indx1),16)<<4)
                               +Character.digit(photoHex.charAt(indx1+1),16));
                    }
                }
                else
                {
                    // exchangePhoto works from the file on disk because ADHandler.setExchangePhoto
                    // below takes a path, not bytes.
                    File file=new File(photoFilePath);
                    FileInputStream fileInputStream = new FileInputStream(file);
                    long fileSizeInBytes = file.length();
                    // The size limit is checked before the byte array is allocated, so an
                    // oversized file fails with an IOException before any large allocation.
                    if(fileSizeInBytes>UserPhotoMgmtUtil.file_MaxSize_security)
                    {
                        throw new IOException("Error : The uploaded image "
                            + "file is too large(>50mb)");
                    }
                    // The whole file is read with one read call into an array sized from
                    // file.length(). The int cast assumes the size is under 2 GB, which the size
                    // check above enforces for any limit below that.
                    byteArrOfImg=new byte[(int)file.length()];
                    fileInputStream.read(byteArrOfImg);
                    fileInputStream.close();
                    
                    // A null mail server is the signal used further down to skip setExchangePhoto
                    // and go straight to the thumbnailPhoto fallback.
                    mailServer = ExchangeHandler.getMailServer(domainName,samAccountName);
                }

                // Cropping runs only when both width and height are non-zero; a zero in either
                // keeps the full image.
                if(w!= 0 && h!=0) {
                    try {
                        ///////////IMAGE CROPPING/////////////////////////
                        InputStream in = new ByteArrayInputStream(byteArrOfImg);
                        // ImageIO.read returns null, rather than throwing, when no installed
                        // reader accepts the data. That null is what selects the ICO decoder
                        // below.
                        BufferedImage fullImage = ImageIO.read(in);
                        // When reading from the cache there is no extension, so it is detected
                        // from the leading hex bytes through getFileExt. For example, a
                        // JPEG-prefixed hex gives "jpg".
                        if(fileExtn == null || fileExtn.length() == 0) {
                            fileExtn = getFileExt(photoHex);
                        }
                        if(fullImage == null){
                            // Fallback for data ImageIO cannot read. The first image in the
                            // decoded list is used.
                            List<BufferedImage> list = ICODecoder.read(in);
                            fullImage = list.get(0);
                        }
                        // ImageIO's standard writers do not include ico, so ICO input is encoded
                        // with the png writer. The output bytes therefore no longer match the
                        // original extension.
                        if(fileExtn.equalsIgnoreCase("ico")) {
                            fileExtn = "png";   // converting ico file to png
                        }
                        int fileWidth = fullImage.getWidth();
                        int fileHeight = fullImage.getHeight();
                        // Crop values are scaled by the image size over 316, multiplying before
                        // the integer division. Example: a 632-pixel-wide image with x=50 and
                        // w=100 gives x=50*632/316=100 and w=200. Height is scaled the same way.
                        x = x*fileWidth/316;
                        w = w*fileWidth/316;
                        y = y*fileHeight/316;
                        h = h*fileHeight/316;
                        // getSubimage throws when the scaled rectangle falls outside the image.
                        // The catch below then keeps the uncropped bytes, because byteArrOfImg is
                        // only replaced after the write succeeds.
                        BufferedImage croppedImage = fullImage.getSubimage(x, y, w, h);
                        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
                        // The cropped image is written in the format named by the lower-cased
                        // extension. An unknown format name makes ImageIO.write return false and
                        // leave the stream empty, which would yield zero bytes.
                        ImageIO.write(croppedImage, fileExtn.toLowerCase(), byteOutStream);
                        byteArrOfImg=byteOutStream.toByteArray();
                        byteOutStream.close();
                        // For exchangePhoto the cropped bytes are written back over the source
                        // file, so the path given to setExchangePhoto carries the cropped image.
                        if(photoAttribute.equalsIgnoreCase("exchangePhoto")) {
                            FileOutputStream fos = new FileOutputStream(photoFilePath);
                            fos.write(byteArrOfImg);
                            fos.close();
                        }
                                                
                    }
                    catch(Exception ex) {
                                ex.printStackTrace();
                    }
                }

                // In demo mode nothing is written to the directory or the cache. isSuccess stays
                // false, but the demo message is still audited below.
                if(CommonUtil.isDemo())
                {
                    resultStr=rb.getString("admp.common.text.this_option_disable_for_online_demo");
                }
                else
                {
                    // The DN is needed by ADHandler.setUserPhoto and later for the OU name. A null
                    // Properties result would throw here and end in the generic error message.
                    Properties properties=UserMgmtUtil.getObjectPropertiesFromSID(domainName,sidString);
                    dn=properties.getProperty("DN");
                    String status = "";

                    if(photoAttribute.equalsIgnoreCase("exchangePhoto")) {
                        
                        // An empty status string means the exchangePhoto write succeeded; any
                        // other value is treated as a resource key naming the failure.
                        if(mailServer!=null) {
                            Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
                            status = ADHandler.setExchangePhoto(domainName,loginId,objectGuid,photoFilePath,exchangeServerDetails);
                            if(status.length()==0)
                            {
                                isSuccess=true;
                                // On success the same cropped bytes are cached under both the
                                // exchangePhoto folder and the thumbnailPhoto folder, so listings
                                // for either attribute show the new picture.
                                UserPhotoMgmtUtil.writePhotoToFile(getPhotoFolder(request,domainName,photoAttribute),byteArrOfImg,objectGuid);
                                File file = new File(photoFilePath);
                                String fileName = file.getName();
                                UserPhotoMgmtUtil.writePhotoToFile(getPhotoFolder(request,domainName,"thumbnailPhoto"),byteArrOfImg,objectGuid);
                                resultStr=rb.getString("admp.mgmt.user_mgmt.photo_mgmt.user_photo_updated_successfully");
                            }    
                        }    
                        // Fallback branch, taken when there is no mail server or setExchangePhoto
                        // returned a key. The message built here is prefixed to the thumbnail
                        // result. isSuccess stays false while isThumbnailSuccess becomes true, so
                        // the caller can tell a partial result from a full one.
                        if(mailServer==null || status.length()>0)
                        {
                            // 1. try to set exchange photo, if it fails fall back to settings thumbnail photo
                            if(mailServer==null)
                            {
                                resultStr+= rb.getString("admp.mgmt.user_mgmt.photo_mgmt.exchange_photo_cannot_be_set");
                            }
                            else
                            {
                                // The returned status is a resource key, so it is resolved through
                                // rb rather than shown as it is.
                                resultStr+= rb.getString(status);
                            }
                            // photoAttribute is reassigned so the getPhotoFolder call below caches
                            // into the thumbnailPhoto folder instead of the exchangePhoto one.
                            photoAttribute="thumbnailPhoto";
                            File file = new File(photoFilePath);
                            String fileName = file.getName();
                            ADHandler.setUserPhoto(domainName,loginId,sidString, dn, byteArrOfImg, photoAttribute);
                            resultStr += " " + rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully");
                            UserPhotoMgmtUtil.writePhotoToFile(getPhotoFolder(request,domainName,photoAttribute),byteArrOfImg,objectGuid);
                            // Reached only when setUserPhoto did not throw. A LocalizedException
                            // from it skips this line and goes to the handler, which sees the
                            // non-empty resultStr.
                            isThumbnailSuccess=true;
                        }    
                    }
                    else
                    {
                        // For any other attribute the bytes are written under the attribute name
                        // as given. The cache is updated only after that write returns without
                        // throwing.
                        ADHandler.setUserPhoto(domainName,loginId,sidString, dn, byteArrOfImg, photoAttribute);
                        UserPhotoMgmtUtil.writePhotoToFile(getPhotoFolder(request,domainName,photoAttribute),byteArrOfImg,objectGuid);
                        resultStr=rb.getString("admp.mgmt.user_mgmt.photo_mgmt.user_photo_updated_successfully");
                        isSuccess=true;
                    }
                }
        }
        catch(LocalizedException ex)
        {
                ex.printStackTrace();
                String key="admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error";
                if(resultStr.length()>0)
                {
                    key="admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_error";
                    resultStr+=" ";
                }
                resultStr+=rb.getString(key)+ex.getMessage(rb);
                isSuccess=false; 
        }
        catch(Exception ex)
        {
                ex.printStackTrace();
                resultStr=rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error")+rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
                isSuccess=false;
        }
        finally
        {
                resultObj.put("SID_STRING",sidString);
                resultObj.put("samAccountName",samAccountName);
                resultObj.put("OBJECT_GUID",objectGuid);
                resultObj.put("isSuccess",isSuccess);
                resultObj.put("isThumbnailSuccess",isThumbnailSuccess);
                resultObj.put("resultStr",resultStr);
        }

        //Auditing code Start
        ArrayList<Long> auditIdList = new ArrayList<Long>();
        ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
        // The audit is written for every attempt, successful or not. The two lists are filled by
        // auditPhotoModification: an audit id always, and an object id only when resultStr
        // contains the localised success phrase. The remote host of the request is recorded as the
        // host id.
        auditPhotoModification(domainName, loginId, samAccountName, objectGuid, request.getRemoteHost(), reportId, new ArrayList(), resultStr, rb, auditIdList, auditObjectIdList);
        // The DN is still empty after demo mode or an early failure, so it is fetched again here
        // because the OU name below is derived from it.
        if(dn.equalsIgnoreCase(""))
            {
                Properties properties=UserMgmtUtil.getObjectPropertiesFromSID(domainName,sidString);
                dn=properties.getProperty("DN");
            }
            
            ArrayList<String> objectOUList = new ArrayList<String>();
            // The OU name scopes notifications and custom actions, and it is paired with the GUID
            // for orchestration.
            String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
            objectOUList.add(ouName);
            
          LinkedHashMap<String,String> guidOUName = new LinkedHashMap<String,String>();
          guidOUName.put(objectGuid,ouName);
          // Orchestration starts only on full success. A thumbnailPhoto fallback leaves isSuccess
          // false and so does not start it, even though an attribute changed.
          if(isSuccess){
              sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+reportId +" :: 1016");
              OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList,auditObjectIdList,guidOUName,Integer.valueOf(1),new Hashtable(),loginId,reportId,domainName,rb);
              orchestrationTrigger.start();
          }
  
  
            Hashtable resultList = new Hashtable();
            Hashtable objectDetails = new Hashtable();
            // Manager DNs are looked up for this single GUID. When one is found it is passed to
            // the notification keyed by samAccountName; otherwise resultList stays empty.
            Hashtable managerHash = WFAssigneeMacroUtil.getGuidVsManagerDN(new ArrayList(Collections.singletonList(objectGuid)),"ADSMUserGeneralDetails");
            if(managerHash.containsKey(objectGuid)) {
                objectDetails.put("manager",managerHash.get(objectGuid));
            }
            if(!objectDetails.isEmpty())
            resultList.put(samAccountName,objectDetails);
            
            // Both triggers check auditObjectIdList themselves, so they do nothing unless the
            // audit step recorded a success.
            triggerNotification(auditIdList,auditObjectIdList,domainName,loginId,rb,objectOUList,resultList);
        triggerCustomAction(auditObjectIdList, loginId, domainName, rb,objectOUList);
        //Auditing Code Done

        return resultObj;
    }

        /**
         * Sends one notification for the audited objects under MODIFY_BULK_PHOTOS_REPORT_ID,
         * whatever report the caller ran, with a fixed object type of 1. It is skipped when no
         * object id was recorded as successful.
         */
        private void triggerNotification(ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, String domainName, Long loginId, AdventNetResourceBundle rb, ArrayList objectOUList,Hashtable resultList) 
        {

            if(auditObjectIdList.size() >0)
            {
                  MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                Integer userObjectId = 1;
                  notifyListener.triggerNotification(auditIdList,auditObjectIdList,userObjectId,resultList,loginId,ReportsUtil.MODIFY_BULK_PHOTOS_REPORT_ID,domainName,rb,new ArrayList(),objectOUList);
            }  
    
        }
        /**
         * Starts a CustomActionTrigger for the successful objects and returns without waiting.
         * Like triggerNotification, it uses the bulk-photos report id and does nothing when the
         * list is empty.
         */
        public void triggerCustomAction(ArrayList<Long> auditObjectIdList,Long loginId,String domainName,AdventNetResourceBundle rb,ArrayList objectOUList) {
            if(auditObjectIdList.size() > 0)
            {
               CustomActionTrigger trigger = new CustomActionTrigger(auditObjectIdList,1,null,loginId,ReportsUtil.MODIFY_BULK_PHOTOS_REPORT_ID,domainName,rb,objectOUList);
               trigger.start();
            }
        }

        /**
         * Crops an image file to a centred square along its longer side and returns the encoded
         * bytes, or null if anything fails. ICO files that ImageIO cannot read are decoded with
         * ICODecoder and re-encoded as png.
         */
        public static byte[] getCroppedImg(File file,String fileExtn) {
            byte[] byteArrOfImg=null;
            try {
                BufferedImage img = ImageIO.read(file);
                if(img == null) {
                    List<BufferedImage> list = ICODecoder.read(file);
                    img = list.get(0);
                    fileExtn = "png";
                }
                int width = img.getWidth();
                int height = img.getHeight();
                // Square images skip cropping and are only re-encoded. Otherwise the longer side
                // is trimmed equally from both ends.
                if(width != height) {
                    int x = 0;
                    int y = 0;
                    if(width < height) {
                        // Example: 300 wide by 400 high gives y=(400-300)/2=50 and height 300, so
                        // rows 50 to 349 are kept. An odd difference rounds the offset down; 300
                        // by 301 gives y=0.
                        y = (height-width)/2;
                        height = width;
                    }
                    else {
                        // Example: 400 wide by 300 high gives x=50 and width 300, a 300 by 300
                        // square taken from the middle.
                        x = (width-height)/2;
                        width = height;
                    }
                    img = img.getSubimage(x, y, width, height);
                }
                ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
                // The format comes from fileExtn, which the caller supplies unless the ICO
                // fallback replaced it with png.
                ImageIO.write(img, fileExtn.toLowerCase(), byteOutStream);
                byteArrOfImg=byteOutStream.toByteArray();
                byteOutStream.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return byteArrOfImg;
        }

        /**
         * Fixed output size used by getScaledImg. Both sides are 64, so any input is fitted to a
         * 64 by 64 square.
         */
        private static int EXCH_SCALED_IMG_WIDTH = 64, EXCH_SCALED_IMG_HEIGHT = 64;

        /**
         * Returns the image resized to 64 by 64 as encoded bytes, or null on any error. With
         * isCrop the centred square from getCroppedImg is decoded and scaled, so proportions are
         * kept. Without it the whole image is stretched to the square. A null crop result makes
         * the ByteArrayInputStream constructor throw, which also ends in a null return.
         */
        public static byte[] getScaledImg(File file,String fileExtn, boolean isCrop) {
            byte[] byteArrOfImg=null;
            try {
                BufferedImage img = null;
                if(isCrop) {
                    InputStream in = new ByteArrayInputStream(getCroppedImg(file,fileExtn));
                    img = ImageIO.read(in);
                }
                else {
                    img = ImageIO.read(file);
                    // Same ICO fallback as getCroppedImg, including the switch of the output
                    // format to png.
                    if(img == null) {
                        List<BufferedImage> list = ICODecoder.read(file);
                        img = list.get(0);
                        fileExtn = "png";
                    }
                }
                ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
                // SCALE_SMOOTH asks AWT for a higher-quality resize. The result is an Image, not a
                // BufferedImage, so it is drawn onto a new buffer below before it can be encoded.
                Image scaledImg = img.getScaledInstance(EXCH_SCALED_IMG_WIDTH,EXCH_SCALED_IMG_HEIGHT,Image.SCALE_SMOOTH);
                // The buffer reuses the source image's pixel type so the encoder receives the same
                // colour model as the input.
                BufferedImage bufferedImage = new BufferedImage(EXCH_SCALED_IMG_WIDTH,EXCH_SCALED_IMG_HEIGHT,img.getType());
                Graphics2D g2d = bufferedImage.createGraphics();
                g2d.drawImage(scaledImg,0,0,null);
                // The graphics context is released once the single drawImage call has painted the
                // scaled copy.
                g2d.dispose();
                ImageIO.write(bufferedImage, fileExtn.toLowerCase(), byteOutStream);
                byteArrOfImg=byteOutStream.toByteArray();
                byteOutStream.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return byteArrOfImg;
        }
        
        
    /**
     * Clears one user's photo and returns JSON with SID_STRING, isSuccess and resultStr. There is
     * no thumbnailPhoto fallback here; a failed exchangePhoto clear only reports the reason.
     * Auditing and the triggers run afterwards as in updateSinglePhoto.
     */
    public JSONObject removeUserPhoto(String domainName,Long loginId, Integer reportId, HttpServletRequest request, String sidString, String objectGuid, String samAccountName, String photoAttribute, AdventNetResourceBundle rb) throws Exception
    {
        JSONObject resultObj=new JSONObject();
        String resultStr="";
        boolean isSuccess=false;
        String dn="";
        try
        {
            // Demo mode makes no change and leaves isSuccess false, but the attempt is still
            // audited below.
            if(CommonUtil.isDemo())
            {
                resultStr=rb.getString("admp.common.text.this_option_disable_for_online_demo");
            }
            else
            {
                Properties properties=UserMgmtUtil.getObjectPropertiesFromSID(domainName,sidString);
                dn=properties.getProperty("DN");
                if(photoAttribute.equalsIgnoreCase("exchangePhoto")) 
                {
                    String mailServer = ExchangeHandler.getMailServer(domainName,samAccountName);
                    if(mailServer!=null)
                    {
                        Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
                        // An empty path is passed to setExchangePhoto for removal. As in the
                        // update path, an empty return means success and anything else is a
                        // resource key.
                        resultStr=ADHandler.setExchangePhoto(domainName,loginId,objectGuid,"",exchangeServerDetails);
                    }
                    else
                    {
                        resultStr = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.exchange_photo_cannot_be_set");
                    }
                    // Success is detected by an empty string, and only then are the cache files
                    // replaced. Without a mail server resultStr already holds the "cannot be set"
                    // text, so this block is skipped.
                    if(resultStr.length()==0)
                    {
                        resultStr = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.alert_successfully_deleted_photo");
                        // Empty content is written rather than deleting the file.
                        // getPhotoFileAsHex then returns "" instead of null, which getUsers
                        // reports as HAS_PHOTO_FILE true and HAS_PHOTO false, so the user is not
                        // fetched from the directory again.
                        UserPhotoMgmtUtil.writePhotoToFile(getPhotoFolder(request,domainName,photoAttribute),"",objectGuid);
                        UserPhotoMgmtUtil.writePhotoToFile(getPhotoFolder(request,domainName,"thumbnailPhoto"),"",objectGuid);
                        isSuccess=true;
                    }
                }
                else
                {    
                    // A zero-length byte array is handed to setUserPhoto to clear the attribute.
                    // Only that attribute's cache folder is blanked here.
                    ADHandler.setUserPhoto(domainName,loginId,sidString, dn, new byte[0], photoAttribute);
                    resultStr = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.alert_successfully_deleted_photo");
                    UserPhotoMgmtUtil.writePhotoToFile(getPhotoFolder(request,domainName,photoAttribute),"",objectGuid);
                    isSuccess=true;
                }    
            }
        }
        catch(LocalizedException ex)
        {
            ex.printStackTrace();
            resultStr=rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error")+ex.getMessage(rb);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            resultStr=rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error")+rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
        }
        finally
        {
                resultObj.put("SID_STRING",sidString);
                resultObj.put("isSuccess",isSuccess);
                resultObj.put("resultStr",rb.getString(resultStr));
        }
        
        ArrayList<Long> auditIdList = new ArrayList<Long>();
        ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
        // Every removal attempt is audited. An object id is recorded only if resultStr contains
        // the localised success phrase used by auditPhotoModification.
        auditPhotoModification(domainName, loginId, samAccountName, objectGuid, request.getRemoteHost(), reportId, new ArrayList(), resultStr, rb, auditIdList, auditObjectIdList);
        
        // Demo mode and early failures leave dn empty, so it is fetched again for the OU name.
        if(dn.equalsIgnoreCase(""))
        {
            Properties properties=UserMgmtUtil.getObjectPropertiesFromSID(domainName,sidString);
            dn=properties.getProperty("DN");
        }
            
        ArrayList<String> objectOUList = new ArrayList<String>();
        String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
        objectOUList.add(ouName);
            
        LinkedHashMap<String,String> guidOUName = new LinkedHashMap<String,String>();
        guidOUName.put(objectGuid,ouName);
        // Unlike updateSinglePhoto, the orchestration gate here is a non-empty object id list,
        // which depends on the audit's success-phrase test rather than on isSuccess.
        if(!auditObjectIdList.isEmpty()){
            sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+reportId +" :: 1023");
            OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList,auditObjectIdList,guidOUName,Integer.valueOf(1),new Hashtable(),loginId,reportId,domainName,rb);
            orchestrationTrigger.start();
        }
        Hashtable resultList = new Hashtable();
        Hashtable objectDetails = new Hashtable();
        // Manager DN lookup for the single GUID, passed to notifications keyed by samAccountName
        // when found.
        Hashtable managerHash = WFAssigneeMacroUtil.getGuidVsManagerDN(new ArrayList(Collections.singletonList(objectGuid)),"ADSMUserGeneralDetails");
        if(managerHash.containsKey(objectGuid)) {
            objectDetails.put("manager",managerHash.get(objectGuid));
        }
        if(!objectDetails.isEmpty())
            resultList.put(samAccountName,objectDetails);
        triggerNotification(auditIdList,auditObjectIdList,domainName,loginId,rb,objectOUList,resultList);
        triggerCustomAction(auditObjectIdList, loginId, domainName, rb,objectOUList);
        return resultObj;
    }

    /**
     * Starts a bulk photo update for the staged rows of uniqueOperationId and returns at once with
     * an empty JSON object; the Action thread does the work. Progress is visible through the
     * RESULT column of ADSMPhotoMgmtTempTable and the operationStatusHash entry. Exceptions raised
     * before the thread starts are only printed.
     */
    public JSONObject doBulkMgmt(Integer reportId, String[] selectedUsersList,String uniqueOperationId,String photoAttributeLdapName,String photoAttribColumnName,HttpServletRequest request,String domainName,Long loginId,AdventNetResourceBundle rb)
    {
        JSONObject resultObj=new JSONObject();
        try
        {
                this.reportId = reportId;
                isAuthorised=true;
                this.loginId=loginId;
                this.rb=rb;
                // Marked RUNNING before any query, so a stop request made while the thread is
                // being prepared finds an entry to overwrite.
                operationStatusHash.put(uniqueOperationId,"RUNNING");
                JSONArray userDetails=new JSONArray();
                // Map from GUID to mail server for mailbox-enabled users in the domain, loaded
                // once for the whole batch rather than once per user.
                Properties mailboxEnabledUserProps = ExchangeHandler.getMailboxEnabledUsers(domainName);
                SelectQuery query=new SelectQueryImpl(Table.getTable("ADSMPhotoMgmtTempTable"));
                // Each staged row is joined to ADSMUserGeneralDetails on OBJECT_GUID so the SID,
                // sAMAccountName and DN come from the same query.
                Join join = new Join("ADSMPhotoMgmtTempTable", "ADSMUserGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtTempTable", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));//NO I18N
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));// NO I18N
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));// NO I18N
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","DISTINGUISHED_NAME"));// NO I18N
                // The select is limited to this operation's staged rows whose GUID is in
                // selectedUsersList.
                Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable","MGMT_UNIQUE_ID"),uniqueOperationId,0); //No I18N
                crit = crit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable","OBJECT_GUID"),selectedUsersList,8)); //No I18N
                query.setCriteria(crit);
                
                // deleteCrit uses the same selected GUID list with a different comparator, limited
                // to this operation. It runs before the select, so rows it removes never reach
                // userDetails.
                Criteria deleteCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable","OBJECT_GUID"),selectedUsersList,9); //No I18N
                deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable","MGMT_UNIQUE_ID"),uniqueOperationId,0)); //No I18N
                CommonUtil.getPersistence().delete(deleteCrit);
               
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                if(dataObject!=null && !dataObject.isEmpty())
                {
                    Iterator it = dataObject.getRows("ADSMPhotoMgmtTempTable");
                    while(it.hasNext())
                    {
                        Row row = (Row)it.next();
                        JSONObject userData=new JSONObject();
                        String guidStr = (String)row.get("OBJECT_GUID");
                        // The user row is found inside the same DataObject by GUID, so no second
                        // query is needed for each staged row.
                        Row userDetRow = dataObject.getRow("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"),guidStr,0));//No i18n
                        // Staged rows without a matching user or a SID are left out of
                        // userDetails. They are never processed, and their RESULT column is never
                        // filled in by the thread.
                        if(userDetRow != null && userDetRow.get("SID_STRING") !=null)
                        {
                            userData.put("SID_STRING", (String)userDetRow.get("SID_STRING")); // No i18n
                            userData.put("OBJECT_GUID",guidStr);// NO I18N
                            String mailServer =(String) mailboxEnabledUserProps.get(guidStr);
                            // The entry is removed from this local map after it is read, so a
                            // repeated GUID in the staged rows gets no MAILBOX_SERVER the second
                            // time and follows the thumbnailPhoto fallback.
                            mailboxEnabledUserProps.remove(guidStr);
                            if(mailServer != null){
                                userData.put("MAILBOX_SERVER",mailServer);
                            }
                            userData.put("SAM_ACCOUNT_NAME", (String)userDetRow.get("SAM_ACCOUNT_NAME")); // No i18n
                            userData.put("DISTINGUISHED_NAME", (String)userDetRow.get("DISTINGUISHED_NAME")); // No i18n
                            userDetails.put(userData);
                        }
                  }
                }
              
                // The folder is resolved here because getPhotoFolder needs the request's servlet
                // context, which the worker thread does not have.
                String photoFolder = getPhotoFolder(request,domainName,photoAttributeLdapName);
                // The Action receives plain values and the JSON user list, so it runs without
                // touching the request after this point.
                Action modifyAction = new Action(domainName,loginId,reportId,request.getRemoteHost(),uniqueOperationId,photoAttributeLdapName,photoFolder,userDetails,this.rb);
                modifyAction.start();
                
                
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return resultObj;
    }

        /**
         * Worker thread for one bulk operation. It handles users one at a time, stores each
         * outcome in the temp table, and collects audit ids across the batch. After the loop it
         * fires orchestration, notification and custom actions once for the whole batch.
         */
        private class Action extends Thread 
        {
                /**
                 * Each element holds SID_STRING, OBJECT_GUID, SAM_ACCOUNT_NAME, DISTINGUISHED_NAME
                 * and, for mailbox-enabled users only, MAILBOX_SERVER, as built by doBulkMgmt.
                 */
                private JSONArray userDetails = new JSONArray();
                private String uniqueOperationId,domainName, hostId;
                private Long loginId;
                private String photoAttribute,photoFolder;
                private AdventNetResourceBundle rb;
                private Integer reportId;
                    
                public Action(String domainName, Long loginId,Integer reportId,String hostId, String uniqueOperationId, String photoAttributeLdapName, String photoFolder,JSONArray userDetails,AdventNetResourceBundle rb)
                {
                        this.domainName = domainName;
                        this.loginId = loginId;
                        this.reportId=reportId;
                        this.hostId = hostId;
                        this.uniqueOperationId = uniqueOperationId;
                        this.userDetails = userDetails;
                        this.rb=rb;
                        this.photoAttribute = photoAttributeLdapName;
                        this.photoFolder = photoFolder;
                        // A fixed thread name makes the worker easy to spot in thread dumps and
                        // logs. Several concurrent bulk runs share the same name.
                        this.setName("ModifyPhotoActionThread");
                }

                public void run()
                {
                    // These collections build up over the whole loop and are used once after it.
                    // auditObjectIdList holds only successful audits, and guidOUName only fully
                    // successful users.
                    ArrayList<Long> auditIdList = new ArrayList<Long>();
                    ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                    ArrayList<String> objectOUList = new ArrayList<String>();
                    LinkedHashMap<String,String> guidOUName = new LinkedHashMap<String,String>();
                     Hashtable resultList = new Hashtable();
                    try
                    {
                            ArrayList<String> guidList =  new ArrayList<String>();
                            // All GUIDs are gathered first so managers are looked up with a single
                            // call instead of one per user.
                            for( int indx = 0; indx < userDetails.length(); indx++)
                            {
                                JSONObject userData = (JSONObject)userDetails.get(indx);
                                guidList.add(userData.getString("OBJECT_GUID"));
                            }
                            Hashtable managerHash = WFAssigneeMacroUtil.getGuidVsManagerDN(guidList,"ADSMUserGeneralDetails");
                            for(int indx=0;indx<userDetails.length();indx++)
                            {
                                    // The stop flag is checked once per user, so a STOP request
                                    // takes effect between users. The current user's update always
                                    // finishes, and the remaining users are left without a RESULT.
                                    String opStatus=operationStatusHash.get(uniqueOperationId);
                                    if(opStatus!=null && opStatus.equalsIgnoreCase("STOP"))
                                    {
                                        break;
                                    }    
                                    JSONObject userData=(JSONObject) userDetails.get(indx);
                                    String objectGuid=userData.getString("OBJECT_GUID");
                                    String mailServer = null;
                                    if(userData.has("MAILBOX_SERVER"))
                                    {
                                        mailServer=userData.getString("MAILBOX_SERVER");
                                    }
                                    // The staged row is read again for each user, by operation id
                                    // and GUID, to get the hex and file path that doBulkMgmt did
                                    // not load.
                                    Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
                                    crit = crit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"), objectGuid, 0));
                                    DataObject dataObject = CommonUtil.getPersistence().get("ADSMPhotoMgmtTempTable", crit);
                                    Row tmpRow = dataObject.getRow("ADSMPhotoMgmtTempTable");
                                    String hexValOfImage = (String)tmpRow.get("PHOTO_HEX");
                                    String filePath = (String)tmpRow.get("PHOTO_FILE_PATH");
                                    byte[] byteArrOfImg=null;
                                    // Copies are changed by the fallback, so photoAttribute and
                                    // photoFolder stay the same for the users that follow.
                                    String tempPhotoAttribute = photoAttribute, tempPhotoFolder = photoFolder;
                                    String samAccountName = userData.getString("SAM_ACCOUNT_NAME");
                                    String dn =userData.getString("DISTINGUISHED_NAME");
                                    String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
                                    // OU names are collected without duplicates; notifications and
                                    // custom actions are scoped by this list.
                                    if(!objectOUList.contains(ouName)){
                                        objectOUList.add(ouName);
                                    }
                                    // exchangePhoto users are read from the staged file path, with
                                    // one read call into an array sized from the file length.
                                    if(photoAttribute.equalsIgnoreCase("exchangePhoto"))
                                    {
                                        File file=new File(filePath);
                                        String fileName = file.getName();
                                        FileInputStream fileInputStream = new FileInputStream(file);
                                        byteArrOfImg=new byte[(int)file.length()];
                                        fileInputStream.read(byteArrOfImg);
                                        fileInputStream.close();
                                    }
                                    else
                                    {
                                        int hexStrLen=hexValOfImage.length();
                                        
                                        // The limit is compared with the hex length, which is
                                        // twice the byte count, so it admits half as many bytes as
                                        // the file-size check in updateSinglePhoto. The throw is
                                        // outside the per-user try, so it ends the whole loop:
                                        // later users are skipped and this user's RESULT is not
                                        // written.
                                        if(hexStrLen>UserPhotoMgmtUtil.file_MaxSize_security)
                                        {
                                            throw new IOException("Error : The uploaded image "
                                                + "file is too large(>50mb)");
                                        }
                                        
                                        byteArrOfImg=new byte[hexStrLen/2];
                                        // Same two-characters-per-byte decoding as
                                        // updateSinglePhoto; for example "0a" becomes byte 10.
                                        for(int indx1=0;indx1<hexStrLen;indx1+=2)
                                        {
                                            byteArrOfImg[indx1/2]=(byte)((Character.digit(hexValOfImage.charAt(indx1),16)<<4)
                                                    +Character.digit(hexValOfImage.charAt(indx1+1),16));
                                        }
                                    }
                                    String status="";
                                    boolean isSuccess=false;
                                    try
                                    {
                                            // Demo mode puts the demo text into status. That text
                                            // is not empty, so the success block below is skipped
                                            // and the text becomes the row's RESULT.
                                            if(CommonUtil.isDemo())
                                            {
                                                status=rb.getString("admp.common.text.this_option_disable_for_online_demo");
                                            }
                                            else
                                            {    
                                                if(photoAttribute.equalsIgnoreCase("exchangePhoto"))
                                                {
                                                        // if mailserver is not null, try setting exchange photo
                                                    if(mailServer!=null)
                                                    {
                                                        Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
                                                        // An empty status means the exchangePhoto write
                                                        // succeeded and the user goes on to the success
                                                        // block further down.
                                                        status=ADHandler.setExchangePhoto(domainName,loginId,objectGuid,filePath,exchangeServerDetails);
                                                        if(status.length()==0)
                                                        {
                                                            File file=new File(filePath);
                                                            String fileName = file.getName();
                                                            
                                                            tempPhotoAttribute="thumbnailPhoto";
                                                            // The thumbnailPhoto cache folder is derived by
                                                            // replacing the attribute name in the path. Example:
                                                            // ...userPhotos\exchangePhoto\<domain>\ becomes
                                                            // ...userPhotos\thumbnailPhoto\<domain>\.
                                                            // String.replace changes every occurrence of the
                                                            // text.
                                                            tempPhotoFolder=photoFolder.replace(photoAttribute,tempPhotoAttribute);
                                                            UserPhotoMgmtUtil.writePhotoToFile(tempPhotoFolder,byteArrOfImg,objectGuid);
                                                        }
                                                    }   
                                                    // Fallback taken when there is no mail server or a
                                                    // failure key came back. Status ends up holding the
                                                    // failure text plus the thumbnail success text, so
                                                    // it is not empty: the user is recorded with that
                                                    // message, isSuccess stays false, and the GUID is
                                                    // not added to guidOUName.
                                                    if(mailServer==null || !status.equals(""))
                                                    {
                                                        // 1. try to set exchange photo, if it fails fall back to settings thumbnail photo
                                                        if(mailServer==null)
                                                        {
                                                            status+= rb.getString("admp.mgmt.user_mgmt.photo_mgmt.exchange_photo_cannot_be_set");
                                                        }
                                                        else
                                                        {
                                                            // The returned failure key replaces status with its
                                                            // localised text before the thumbnail text is
                                                            // appended.
                                                            status= rb.getString(status);
                                                        }
                                                        File file=new File(filePath);
                                                        String fileName = file.getName();
                                                        
                                                        tempPhotoAttribute="thumbnailPhoto";
                                                        tempPhotoFolder=photoFolder.replace(photoAttribute,tempPhotoAttribute);
                                                        
                                                        ADHandler.setUserPhoto(domainName,loginId,userData.getString("SID_STRING"), dn, byteArrOfImg, tempPhotoAttribute);
                                                        
                                                        UserPhotoMgmtUtil.writePhotoToFile(tempPhotoFolder,byteArrOfImg,userData.getString("OBJECT_GUID"));
                                                        status += " " + rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully");
                                                    }    
                                                }    
                                                else
                                                {
                                                    // Other attributes are written directly. If no
                                                    // exception is thrown, status stays empty and the
                                                    // success block runs.
                                                    ADHandler.setUserPhoto(domainName,loginId,userData.getString("SID_STRING"), dn, byteArrOfImg, tempPhotoAttribute);
                                                }
                                                
                                                // 2. if status is ok, store the uploaded photo and mark success
                                                if(status.equals(""))
                                                {
                                                    status=rb.getString("admp.mgmt.user_mgmt.photo_mgmt.user_photo_updated_successfully");
                                                    UserPhotoMgmtUtil.writePhotoToFile(photoFolder,byteArrOfImg,userData.getString("OBJECT_GUID"));
                                                    guidOUName.put(objectGuid,ouName);
                                                    isSuccess=true;
                                                }    
                                            }    
                                    }
                                    catch(LocalizedException ex)
                                    {
                                        ex.printStackTrace();
                                        ex.printStackTrace();
                                        String key="admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error";
                                        if(status.length()>0)
                                        {
                                            key="admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_error";
                                            status+=" ";
                                        }
                                        status+=rb.getString(key)+ex.getMessage(rb);   
                                    }
                                    catch(Exception ex)
                                    {
                                            ex.printStackTrace();
                                            status=rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error")+rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
                                    }
                                    // The row is looked up again by GUID and operation id so the
                                    // outcome is stored on the staged record that
                                    // getUserInfoForExport reads.
                                    Criteria updateResultCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable","OBJECT_GUID"),userData.getString("OBJECT_GUID"),0); //No I18N
                                    updateResultCrit = updateResultCrit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable","MGMT_UNIQUE_ID"),uniqueOperationId,0)); //No I18N
                                    DataObject resultDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtTempTable", updateResultCrit);
                                    
                                    if(resultDO!=null && !resultDO.isEmpty())
                                    {
                                        Row row = resultDO.getRow("ADSMPhotoMgmtTempTable");
                                        // The hex is cleared once the user is handled, so the
                                        // staged image data does not stay in the table. RESULT
                                        // holds SUCCESS or the full status text.
                                        row.set("PHOTO_HEX", "");
                                        row.set("RESULT", isSuccess ? "SUCCESS" : status);
                                        resultDO.updateRow(row);
                                        CommonUtil.getPersistence().update(resultDO);
                                    }   
                                    
                                    ArrayList setAttributeList = new ArrayList();
                                    // The audit is written for every processed user, whatever the
                                    // outcome. The ids collected here feed the batch-wide triggers
                                    // after the loop.
                                    auditPhotoModification(domainName, loginId, samAccountName, objectGuid, hostId, reportId, setAttributeList, status, rb, auditIdList, auditObjectIdList);
                                    
                                    Hashtable objectDetails = new Hashtable();
                                    if(    managerHash.containsKey(objectGuid)) {
                                        objectDetails.put("manager",    managerHash.get(objectGuid));
                                    }
                                    
                                    // Only users with a known manager get an entry, keyed by
                                    // samAccountName, in the map passed to triggerNotification.
                                    if(!objectDetails.isEmpty())  
                                    resultList.put(samAccountName,    objectDetails);
                            }       
                    }
                    catch(Exception ex)
                    {
                            ex.printStackTrace();
                    }
                    finally
                    {
                            // The status entry is removed whether the loop finished, stopped or
                            // failed, so any later lookup of this operation id returns null.
                            operationStatusHash.remove(uniqueOperationId);
                    }     
                    
                    try {
                        // Clears PHOTO_HEX on every row of the operation, including users skipped
                        // by a stop or a failure, so none of the staged hex is left in the table.
                        UpdateQuery updateQuery = new UpdateQueryImpl("ADSMPhotoMgmtTempTable");
                        updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0));
                        updateQuery.setUpdateColumn("PHOTO_HEX", "");
                        
                        CommonUtil.getPersistence().update(updateQuery);
                        // One orchestration run covers the whole batch, but only for users whose
                        // audit recorded success.
                        if(!auditObjectIdList.isEmpty()){
                            sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+reportId +" :: 1017");
                          OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList,auditObjectIdList,guidOUName,Integer.valueOf(1),new Hashtable(),loginId,reportId,domainName,rb);
                          orchestrationTrigger.start();
                        }
          
                        triggerNotification(auditIdList,auditObjectIdList,domainName,loginId,rb,objectOUList,resultList);
                        triggerCustomAction(auditObjectIdList, loginId, domainName, rb,objectOUList);
                        // For exchangePhoto runs the per-operation cache folder of staged files is
                        // removed once all users are done, since the files are no longer needed.
                        if(photoAttribute.equalsIgnoreCase("exchangePhoto")) {
                            deleteExchCacheFolder(photoFolder, uniqueOperationId);
                        }
                    }
                    
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }    
                    
        }

        /**
         * Short form for callers without a login, authorisation object or OU selection. It passes
         * null for both and false for excludeChildOU. With a null authObject the delegation branch
         * of the full overload adds no OU limit.
         */
        public static JSONObject getUsers(HttpServletRequest request, String domainName, int startIndex, int maxItems, ArrayList attribList, String photoAttribute, JSONObject searchCrit,String quickSearchCrit)
    {
        return getUsers(request, domainName, null, null, startIndex, maxItems, attribList, photoAttribute, null, null, false, searchCrit,false,quickSearchCrit);
    }

        /**
         * Form without quick search that keeps the normal listing output (isForNamingFormat
         * false).
         */
        public static JSONObject getUsers(HttpServletRequest request, String domainName, Long loginId, ADMPAuthObject authObject, int startIndex, int maxItems, ArrayList attribList, String photoAttribute, JSONArray ouList, JSONArray unSelOUList, boolean excludeChildOU, JSONObject searchCrit)
    {

        return getUsers(request, domainName, loginId, authObject, startIndex, maxItems, attribList, photoAttribute, ouList, unSelOUList, excludeChildOU, searchCrit,false,null);
    }

        /**
         * Builds a filtered, sorted and optionally paged user query on ADSMUserGeneralDetails and
         * returns totalUsersCount plus userDetails. attribDetailsOrList is either plain column
         * names or Hashtables from getAttributeInfo, told apart by the type of its first element.
         * Any exception is printed and returns whatever was added to result so far, possibly an
         * empty object.
         */
        public static JSONObject getUsers(HttpServletRequest request, String domainName, Long loginId, ADMPAuthObject authObject, int startIndex, int maxItems, ArrayList attribDetailsOrList, String photoAttribute, JSONArray ouList, JSONArray unSelOUList, boolean excludeChildOU, JSONObject searchCrit,boolean isForNamingFormat,String quickSearchTxt)
    {
           JSONObject result=new JSONObject();
           try
           {
            String tableName="ADSMUserGeneralDetails";
                   SelectQuery query=new SelectQueryImpl(Table.getTable(tableName));
            String photoFolder="";
            // The photo folder is resolved only when a photo attribute is requested, since only
            // then are cache files checked for each row.
            if(photoAttribute!=null)
                photoFolder=getPhotoFolder(request,domainName,photoAttribute);
            
                   Criteria criteria=null,ouCrit=null;
            DataObject dataObject;
            ArrayList attribList =null;
            ArrayList attribDetailsList = null;
            // A list of Strings is used as column names. A list of Hashtables also supplies table
            // names for joins, and its ATTRIB_COLUMN_NAME values become the column list. An empty
            // list leaves attribList null.
            if(attribDetailsOrList.size()>0) {
                Object listObj = attribDetailsOrList.get(0);
                if(listObj instanceof String) {
                    attribList=attribDetailsOrList;
                }
                else {
                    attribDetailsList = attribDetailsOrList;
                    attribList = new ArrayList();
                    for(Hashtable attribInfo : (ArrayList<Hashtable>)attribDetailsList) {
                        attribList.add((String)attribInfo.get("ATTRIB_COLUMN_NAME"));
                    }
                }
            }
            // Base filter applied to every listing: the domain, the IS_DELETED value 1, and three
            // tests on SAM_ACCOUNT_NAME against null, empty and "-".
            criteria=new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0); // NO I18N
                   criteria=criteria.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"),1,0)); // NO I18N
                   criteria=criteria.and(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),null,1)); // No i18n
                   criteria=criteria.and(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),"",1)); // No i18n
                   criteria=criteria.and(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),"-",1)); // No i18n

            // The selection source follows a fixed priority: an explicit GUID list first, then the
            // selected OUs, then the delegated OUs. Only one of these limits is applied.
            if(searchCrit!=null && searchCrit.has("OBJECT_GUID_LIST")) // No i18n
            {
                JSONArray objectGuidList=(JSONArray) searchCrit.get("OBJECT_GUID_LIST"); // No i18n
                if(objectGuidList.length()>0)
                {
                    // The GUIDs are OR'ed one by one into a single clause, which is then AND'ed
                    // with the base filter. An empty array leaves the query unrestricted by GUID.
                    Criteria objectGuidCrit=new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),(String)objectGuidList.get(0),0); // No i18n
                    int guidListLen=objectGuidList.length();
                    for( int indx=1;indx<guidListLen;indx++ )
                    {
                        objectGuidCrit=objectGuidCrit.or(new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),(String)objectGuidList.get(indx),0)); // No i18n
                    }
                    criteria = criteria.and(objectGuidCrit);
                }
            } //No i18n
            else if(ouList != null && ouList.length() > 0) {
                ouCrit=null;
                for(int indx=0;indx<ouList.length();indx++) {
                    String ouDN = ouList.getString(indx);
                    // Each backslash in the DN is doubled before it is used as a pattern value.
                    // Example: OU=A\,B becomes OU=A\\,B. In Java source the replacement "\\\\\\\\"
                    // yields two literal backslashes.
                    ouDN=ouDN.replaceAll("\\\\","\\\\\\\\"); // No i18n
                    Criteria crit=null;
                    crit = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),ouDN,11); // No i18n;
                    if(ouCrit==null) {
                        ouCrit=crit;
                    }
                    else{
                        ouCrit=ouCrit.or(crit);
                    }
                }
                criteria=criteria.and(ouCrit);
                // With excludeChildOU, the OU DNs in ADSMOUDetails that match the same
                // comparator-11 patterns are collected, the selected OUs themselves are removed,
                // and each remaining DN is added with comparator 13.
                if(excludeChildOU) {
                    ArrayList<String> toBeExcludedOUList=new ArrayList();
                    Criteria excludeOUCrit=null;
                    for(int indx=0;indx<ouList.length();indx++) {
                        String ouDN = ouList.getString(indx);
                        ouDN=ouDN.replaceAll("\\\\","\\\\\\\\"); // No i18n
                        Criteria crit=new Criteria(Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"),ouDN,11); // No i18n
                        if(excludeOUCrit==null)
                        {
                            excludeOUCrit=crit;
                        }    
                        else
                        {
                            excludeOUCrit=excludeOUCrit.or(crit);
                        }
                    }
                    SelectQuery excludeOUQuery=new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
                    excludeOUQuery.addSelectColumn(Column.getColumn("ADSMOUDetails","OBJECT_GUID")); // No i18n
                    excludeOUQuery.addSelectColumn(Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME")); // No i18n
                    excludeOUQuery.setCriteria(excludeOUCrit);
                    DataObject excludeOUDO=CommonUtil.getPersistence().get(excludeOUQuery);
                    if(excludeOUDO!=null && !excludeOUDO.isEmpty())
                    {
                        Iterator exclIt=excludeOUDO.getRows("ADSMOUDetails"); // No i18n
                        while(exclIt.hasNext())
                        {
                            Row exclRow=(Row) exclIt.next();
                            String excludeOU=(String) exclRow.get("DISTINGUISHED_NAME"); // No i18n
                            toBeExcludedOUList.add(excludeOU);
                        }    
                    }
                    int selectedOUListSize=ouList.length();
                    for( int indx2=0 ; indx2<selectedOUListSize ; indx2 ++ )
                    {
                        // ArrayList.remove(Object) drops the first equal entry only, matched by
                        // exact string. A selected OU stored with different case stays in the
                        // list.
                        toBeExcludedOUList.remove(ouList.getString(indx2));
                    }    
                    
                    for( String excludeOUDN : toBeExcludedOUList)
                    {
                        excludeOUDN=excludeOUDN.replaceAll("\\\\","\\\\\\\\"); // No i18n
                        criteria=criteria.and(new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),excludeOUDN,13)); // No i18n
                    }    
                }
                else if(unSelOUList != null && unSelOUList.length() > 0) {
                    // Without excludeChildOU, each unselected OU adds an OU_DN_NAME clause with
                    // comparator 1, AND'ed with the rest.
                    for(int indx=0;indx<unSelOUList.length();indx++) {
                        String unSelOUDN = unSelOUList.getString(indx);
                        unSelOUDN=unSelOUDN.replaceAll("\\\\","\\\\\\\\"); // No i18n
                        criteria=criteria.and(new Criteria(Column.getColumn(tableName,"OU_DN_NAME"),unSelOUDN,1)); // No I18N
                    }
                }
            }
            else if(ouList == null || ouList.length() == 0) {
                // Reached only when no OU was selected, so the operator's delegation decides the
                // scope. With a null authObject no OU limit is added.
                ArrayList authOUList=null;
                    if(authObject!=null)
                    {
                        if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
                            // With OU-based delegation, the action id must come from the request's
                            // actionId parameter. A missing or non-numeric value throws
                            // NumberFormatException, which the outer catch turns into a partial
                            // result.
                            Long actionId = Long.parseLong(request.getParameter("actionId"));
                            HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                            ouCrit=OUUtil.getOUCriteriaForExludedOus(tableName,ouAndExcludeMap);
                             criteria=criteria.and(ouCrit);
                        }else{
                            // Without OU-based delegation, the OUs assigned to the operator for
                            // this domain are used. An empty or missing list adds no OU limit.
                            authOUList=(ArrayList)((ArrayList)authObject.getDomainOUsMap().get(domainName));
                        }
                    }    
                
                    if(authOUList!=null && authOUList.size()>0)
                    {
                        ouCrit=null;
                        for(int indx=0;indx<authOUList.size();indx++)
                        {
                                String ouDN=(String) authOUList.get(indx);
                                Criteria crit=new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),ouDN,11); // No I18N
                                if(ouCrit==null)
                                {
                                        ouCrit=crit;
                                }
                                else
                                {
                                        ouCrit=ouCrit.or(crit);
                                }
                        }
                        criteria=criteria.and(ouCrit);
                    }     
                }    

            if(searchCrit!=null)
            {
                // Both photo flags default to true when absent, which leaves the photo filter off.
                boolean filterUserWithPhoto = true ;
                boolean filterUserWithoutPhoto = true ;
                if(searchCrit.has("showUsersWithPhoto")) {
                    filterUserWithPhoto = searchCrit.getBoolean("showUsersWithPhoto");
                }
                if(searchCrit.has("showUsersWithoutPhoto")) {
                    filterUserWithoutPhoto = searchCrit.getBoolean("showUsersWithoutPhoto");
                }

                // The directory is queried only when exactly one flag is true. Both true, or both
                // false, applies no photo filter.
                if((filterUserWithPhoto || filterUserWithoutPhoto) && !(filterUserWithPhoto && filterUserWithoutPhoto)) {
                     Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                     String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                     ArrayList attributeList = new ArrayList();
                     attributeList.add("objectGuid");
                     String searchString = "";
                     String tempPhotoAttribute = photoAttribute;
                     // exchangePhoto is filtered through thumbnailPhoto, the attribute that the
                     // fallback writes.
                     if(photoAttribute.equalsIgnoreCase("exchangePhoto")) {
                        tempPhotoAttribute = "thumbnailPhoto";
                     }
                     if( filterUserWithPhoto ) {
                             // Example: with only showUsersWithPhoto and thumbnailPhoto, the
                             // filter is (&(objectCategory=person)(thumbnailPhoto=*)); the other
                             // case uses (!thumbnailPhoto=*).
                             searchString = "(&(objectCategory=person)("+tempPhotoAttribute+"=*))"; // No i18n
                     }
                     else {
                             searchString = "(&(objectCategory=person)(!"+tempPhotoAttribute+"=*))"; // No i18n
                     }
                     ArrayList userList = ADHandler.getObjectsWithOutListener(domainDetails,defaultNamingContext,attributeList,searchString);
                     ArrayList userGuidList = new ArrayList();
                     if(userList!=null && userList.size()>0){
                             for(int indx = 0; indx < userList.size(); indx++) {
                                 Properties userProp = ((Properties) userList.get(indx));
                                 String objectGuid = ((String)((ArrayList)userProp.get("objectGuid")).get(0));
                                 userGuidList.add(objectGuid);
                             }
                      }
                    // The GUIDs returned by the directory limit the database query. When the
                    // directory returns none, an empty array is passed to the criterion.
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),userGuidList.toArray(),8)); // No I18N
                }
                Criteria attribSearchCrit = null;
                boolean hasAdvancedFilter = false;
                if(searchCrit.has("hasAdvFilter")) {
                    hasAdvancedFilter = searchCrit.getBoolean("hasAdvFilter");
                }
                if(hasAdvancedFilter) {
                    // Filters are applied in the order given and combined into a running
                    // criterion. Example: A and B or C gives ((A and B) or C). The first filter's
                    // logicalOperator is never read.
                    JSONArray advFiltersArrJson = new JSONArray(searchCrit.getString("advFiltersArrJson"));
                    for(int indx=0;indx<advFiltersArrJson.length();indx++)
                    {
                        JSONObject filterObj=(JSONObject) advFiltersArrJson.get(indx);
                        String logicalOperator=filterObj.getString("logicalOperator");
                        String attributeName=filterObj.getString("attributeName");
                        String comparator=filterObj.getString("comparator");
                        String conditionValue=filterObj.getString("conditionValue");
                        // Comparators 5 and 6 are rewritten to 1 and 2 with the value "-", the
                        // placeholder stored for missing values. getCrit's own cases 5 and 6 are
                        // therefore never reached from here.
                        if(comparator.equalsIgnoreCase("5"))
                        {
                            comparator="1";
                            conditionValue="-";
                        }    
                        else if(comparator.equalsIgnoreCase("6"))
                        {    
                            comparator="2";
                            conditionValue="-";
                        }
                        Criteria advCrit=getCrit(Column.getColumn(tableName,attributeName),conditionValue,Integer.parseInt(comparator));
                        if(attribSearchCrit==null)
                        {
                            attribSearchCrit=advCrit;
                        }
                        else
                        {
                            if(logicalOperator.equalsIgnoreCase("and"))
                            {
                                attribSearchCrit=attribSearchCrit.and(advCrit);
                            }
                            else
                            {
                                attribSearchCrit=attribSearchCrit.or(advCrit);
                            }
                        }
                    }    
                }
                else {
                    // Plain search is used only without advanced filters. The text is wrapped as
                    // *text* and OR'ed over the listed attributes, or over DISPLAY_NAME and
                    // SAM_ACCOUNT_NAME when none are listed. Empty text adds nothing.
                    if(searchCrit.has("searchString") && searchCrit.has("searchStrAttrib")) { // NO I18N
                        String searchString = searchCrit.getString("searchString");
                        JSONArray searchStrAttribs = (JSONArray)searchCrit.get("searchStrAttrib");
                        if(searchString.length()>0)
                        {
                            if(searchStrAttribs.length()>0)
                            {
                                for(int indx1 =0;indx1<searchStrAttribs.length();indx1++)
                                {
                                    if(attribSearchCrit==null)
                                    {
                                        attribSearchCrit =new Criteria(Column.getColumn(tableName,searchStrAttribs.getString(indx1)),"*"+searchString+"*",2); // No I18N
                                    }    
                                    else
                                    {
                                        attribSearchCrit = attribSearchCrit.or(new Criteria(Column.getColumn(tableName,searchStrAttribs.getString(indx1)),"*"+searchString+"*",2)); // No i18n
                                    }    
                                }
                            }
                            else
                            {
                                attribSearchCrit = new Criteria(Column.getColumn(tableName,"DISPLAY_NAME"),"*"+searchString+"*",2);
                                attribSearchCrit = attribSearchCrit.or(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),"*"+searchString+"*",2));
    
                            }    
                        }    
                    }
                }    
                if(attribSearchCrit!=null)
                {
                    criteria=criteria.and(attribSearchCrit);
                }    
            }    

            // Quick search is AND'ed with every other filter and matches *text* against display
            // name, sAMAccountName or logon name.
            if(quickSearchTxt!=null && quickSearchTxt.length()>0)
            {
                Criteria quickSearchCrit = new Criteria(Column.getColumn(tableName,"DISPLAY_NAME"),"*"+quickSearchTxt+"*",2);
                quickSearchCrit = quickSearchCrit.or(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),"*"+quickSearchTxt+"*",2));
                quickSearchCrit = quickSearchCrit.or(new Criteria(Column.getColumn(tableName,"LOGON_NAME"),"*"+quickSearchTxt+"*",2));
                criteria=criteria.and(quickSearchCrit);
            }    

            // The licence property NumberOfUsers caps the reported total. A missing value is
            // treated as "100", and "unlimited" leaves licensedCount at -1, meaning no cap. Any
            // other non-numeric value throws here.
            String noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
            long licensedCount = -1; 
            if(noOfObjects == null) {
                noOfObjects = "100";
            }
            if(!noOfObjects.equalsIgnoreCase("unlimited")) {
                licensedCount = Long.parseLong(noOfObjects);
            }
            
            query.setCriteria(criteria);
            // The count query is cloned before select columns, joins and sorting are added, so it
            // counts the filtered rows with a single count column.
            SelectQuery queryForCount =(SelectQuery) query.clone();
            queryForCount.addSelectColumn(Column.getColumn(null,"*").count());
            long totalUsersCount = Long.valueOf(DBUtil.getCount(queryForCount)).intValue();
            
            boolean isCountRestricted = false;
            // Only the reported total is capped. Example: licence 100 with 250 matches reports
            // 100, but paging can still return rows beyond that.
            if(licensedCount!=-1 && totalUsersCount>licensedCount)
            {
                totalUsersCount=licensedCount;
                isCountRestricted=true;
            }
            result.put("totalUsersCount", totalUsersCount); // No i18n

            // Each extra attribute table is joined once, on OBJECT_GUID, with table names compared
            // in lower case. Its OBJECT_GUID is selected so that rows from that table can be
            // matched back to users.
            if(attribDetailsList != null) {
                ArrayList tableList = new ArrayList();
                tableList.add(tableName.toLowerCase());
                for(Hashtable attribInfo : (ArrayList<Hashtable>)attribDetailsList) {
                    String attribColumnName = (String)attribInfo.get("ATTRIB_COLUMN_NAME");
                    String attrTableName = (String)attribInfo.get("TABLE_NAME");
                    if(attrTableName != null && attrTableName.length()>0) {
                        if(!tableList.contains(attrTableName.toLowerCase())) {
                                    Join newTabJoin = new Join(tableName,attrTableName,new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"},1);
                                        query.addJoin(newTabJoin);
                                        tableList.add(attrTableName.toLowerCase());
                                    query.addSelectColumn(Column.getColumn(attrTableName,"OBJECT_GUID"));
                        }
                        query.addSelectColumn(Column.getColumn(attrTableName,attribColumnName));
                    }
                }
            }
            else {
                for(String attribColumnName : (ArrayList<String>)attribList) {
                    query.addSelectColumn(Column.getColumn(tableName,attribColumnName));
                }
            }
            // UNIQUE_ID is always selected, and results are ordered by display name, then
            // sAMAccountName, ascending.
            query.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID"));
            query.addSortColumn(new SortColumn(tableName,"DISPLAY_NAME",true));
            query.addSortColumn(new SortColumn(tableName,"SAM_ACCOUNT_NAME",true));
            // A range is set only for a positive startIndex. A startIndex of 0 returns every
            // matching row and ignores maxItems.
            if(startIndex > 0) {
                Range range = new Range(startIndex,maxItems);
                query.setRange(range);
            }
            dataObject=CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()) {
                if(!isForNamingFormat){
                    JSONArray userList = new JSONArray();
                    Row row;
                    JSONObject object1;
                    for(Iterator it=dataObject.getRows(tableName);it.hasNext();)
                    {
                                    row=(Row) it.next();
                                    object1=new JSONObject();
                                    for(String attribColumnName : (ArrayList<String>)attribList)
                                    {
                                        // Missing or empty values become "-", and every value is
                                        // HTML-escaped before it goes into the JSON. The cast
                                        // assumes each listed column holds a String.
                                        String value=(String) row.get(attribColumnName);
                                        if(value==null || value.length()==0) {
                                            value="-";
                                        }    
                                        object1.put(attribColumnName,EscapeUtil.escSplCharsAsHTML(value));
                                    }
                                    if(photoAttribute!=null)
                                    {
                                        // There are three photo states. No fresh cache file
                                        // (null): both flags false. Empty cache file:
                                        // HAS_PHOTO_FILE true, HAS_PHOTO false. Non-empty file:
                                        // both true.
                                        boolean hasPhotoFile = false;
                                        boolean hasPhoto=false;
                                        String photoHex = getPhotoFileAsHex(photoFolder,(String)row.get("OBJECT_GUID"));
                                        if(photoHex != null ) {
                                            hasPhotoFile = true;
                                            if(photoHex.length() > 0) {
                                                hasPhoto=true;
                                            }
                                        }    
                                        object1.put("HAS_PHOTO",hasPhoto);
                                        object1.put("HAS_PHOTO_FILE",hasPhotoFile);
                                    }
                                    userList.put(object1);
                    }
                    result.put("userDetails",userList);
                }else{
                    // Naming-format output pairs each row's values with LDAP attribute names, as a
                    // list of Properties. It expects attribDetailsList to be present; with a plain
                    // column list the loop below has nothing to iterate.
                    ArrayList userVsAttribValsList = new ArrayList();
                    Row row;
                    for(Iterator it=dataObject.getRows(tableName);it.hasNext();)
                    {
                        row = (Row) it.next();
                        Properties prop = new Properties();
                        String objectGuid = (String)row.get("OBJECT_GUID");
                        for(Hashtable attribInfo : (ArrayList<Hashtable>)attribDetailsList)
                        {
                            String attribTableName = (String)attribInfo.get("TABLE_NAME");
                            String attribColumnName = (String)attribInfo.get("ATTRIB_COLUMN_NAME");
                            String attribLdapName = (String)attribInfo.get("ATTRIB_LDAP_NAME");
                            String value = null;
                            if(attribTableName.equalsIgnoreCase(tableName)) {
                                value=(String) row.get(attribColumnName);
                            }
                            else {
                                // Values from joined tables are found in the same DataObject by
                                // the user's GUID. Long values are turned into text, and other
                                // types leave the value null.
                                Criteria attrValCrit = new Criteria(Column.getColumn(attribTableName,"OBJECT_GUID"), objectGuid, 0); // No i18n
                                Row attrRow = dataObject.getRow(attribTableName,attrValCrit);
                                if(attrRow != null) {
                                    if(attrRow.get(attribColumnName) instanceof String) {
                                        value=(String) attrRow.get(attribColumnName);
                                    }
                                    else if(attrRow.get(attribColumnName) instanceof Long) {
                                        value=attrRow.get(attribColumnName)+"";
                                    }
                                }
                            }
                            // Here missing values, and the "-" placeholder, become "", the reverse
                            // of the listing branch above.
                            if(value==null || value.length()==0 || value.equalsIgnoreCase("-")) {
                            value="";
                            }
                            prop.put(attribLdapName,value);
                        }
                        userVsAttribValsList.add(prop);
                    }
                    result.put("userDetails",userVsAttribValsList);
                }    
            }
            else {
                // An empty match yields an empty ArrayList here, while the other getUsers overload
                // returns an empty JSONArray.
                result.put("userDetails",new ArrayList());
            }
           }
           catch(Exception ex)
           {
                   ex.printStackTrace();
           }
           return result;
    }
        
        /**
         * Same kind of listing as the request-based overload, but the photo folder is passed in,
         * so no servlet request is needed. Differences: ouList items are JSON objects with an ouDN
         * key, extra tables are joined on UNIQUE_ID, values are not HTML-escaped, naming-format
         * output is a JSONArray, and searchCrit must contain advFiltersArrJson.
         */
        public static JSONObject getUsers(Long loginId, String domainName,String photoFolder, ADMPAuthObject authObject, int startIndex, int maxItems, ArrayList attribDetailsOrList, String photoAttribute, JSONArray ouList, JSONArray unSelOUList, boolean excludeChildOU, JSONObject searchCrit,boolean isForNamingFormat,String quickSearchTxt)
    {
           JSONObject result=new JSONObject();
           try
        {
            String tableName="ADSMUserGeneralDetails";
            SelectQuery query=new SelectQueryImpl(Table.getTable(tableName));
            ArrayList attribList =null;
            ArrayList attribDetailsList = null;
            if(attribDetailsOrList.size()>0) {
                Object listObj = attribDetailsOrList.get(0);
                if(listObj instanceof String) {
                        attribList=attribDetailsOrList;
                }
                else {
                    attribDetailsList = attribDetailsOrList;
                    attribList = new ArrayList();
                    for(Hashtable attribInfo : (ArrayList<Hashtable>)attribDetailsList) {
                        attribList.add((String)attribInfo.get("ATTRIB_COLUMN_NAME"));
                    }
                }
            }
            
            Criteria criteria=null,ouCrit=null;
            criteria=new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0); // NO I18N
                criteria=criteria.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"),1,0)); // NO I18N
                criteria=criteria.and(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),null,1)); // No i18n
                criteria=criteria.and(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),"",1)); // No i18n
                criteria=criteria.and(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),"-",1)); // No i18n

            if(searchCrit!=null && searchCrit.has("OBJECT_GUID_LIST")) // No i18n
            {
                JSONArray objectGuidList=(JSONArray) searchCrit.get("OBJECT_GUID_LIST"); // No i18n
                if(objectGuidList.length()>0)
                {
                    Criteria objectGuidCrit=new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),(String)objectGuidList.get(0),0); // No i18n
                    int guidListLen=objectGuidList.length();
                    for( int indx=1;indx<guidListLen;indx++ )
                    {
                        objectGuidCrit=objectGuidCrit.or(new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),(String)objectGuidList.get(indx),0)); // No i18n
                    }
                    criteria = criteria.and(objectGuidCrit);
                }
            } //No i18n
            else if(ouList != null && ouList.length() > 0) {
                ouCrit=null;
                for(int indx=0;indx<ouList.length();indx++) {
                    JSONObject ouDetails = ouList.getJSONObject(indx);
                    String ouDN = ouDetails.getString("ouDN");
                    ouDN=ouDN.replaceAll("\\\\","\\\\\\\\"); // No i18n
                    Criteria crit=null;
                    // Here excludeChildOU matches OU_DN_NAME exactly, restricting results to users
                    // directly in the OU, instead of querying and excluding child OUs.
                    if(excludeChildOU){
                        crit = new Criteria(Column.getColumn(tableName,"OU_DN_NAME"),ouDN,0); // No i18n;
                    }else{
                        crit = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),ouDN,11); // No i18n;
                    }    
                    if(ouCrit==null) {
                        ouCrit=crit;
                    }
                    else {
                        ouCrit=ouCrit.or(crit);
                    }
                }
                criteria=criteria.and(ouCrit);
                // Unselected OUs are applied only when child OUs are included. Their DNs are used
                // without doubling backslashes, unlike ouDN above.
                if(!excludeChildOU) {
                    if(unSelOUList != null && unSelOUList.length() > 0) {
                        for(int indx=0;indx<unSelOUList.length();indx++) {
                            JSONObject ouDetails = unSelOUList.getJSONObject(indx);
                            String unSelOUDN = ouDetails.getString("ouDN");
                            criteria=criteria.and(new Criteria(Column.getColumn(tableName,"OU_DN_NAME"),unSelOUDN,1)); // No i18n
                        }
                    }
                }    
            }
            else if(ouList == null || ouList.length() == 0) {
                if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
                {
                    // With OU-based delegation, the delegated OUs are resolved for the fixed
                    // action id 1084, since no request parameter is available here.
                    Long actionId = 1084L;
                    HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                    ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName,ouAndExcludeMap);
                       criteria=criteria.and(ouCrit);
                }
                else
                {
                    ArrayList authOUList=null;
                    if(authObject!=null)
                    {
                        authOUList=(ArrayList)((ArrayList)authObject.getDomainOUsMap().get(domainName));
                    }
                    if(authOUList!=null && authOUList.size()>0) {
                            ouCrit=null;
                        for(int indx=0;indx<authOUList.size();indx++) {
                            String ouDN=(String) authOUList.get(indx);
                            Criteria crit=new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),ouDN,11); // No I18N
                            if(ouCrit==null) {
                                ouCrit=crit;
                            }
                            else {
                                ouCrit=ouCrit.or(crit);
                            }
                        }
                        criteria=criteria.and(ouCrit);
                    }    
                }    
            }    
            String action = "";
            if(searchCrit!=null) {
                // optBoolean defaults both flags to true, so a missing flag behaves like the
                // request-based overload.
                boolean filterUserWithPhoto = searchCrit.optBoolean("showUsersWithPhoto",true) ;
                boolean filterUserWithoutPhoto = searchCrit.optBoolean("showUsersWithoutPhoto",true) ;
                Object currectAction = searchCrit.opt("currentAction");
                // A currentAction of isRefreshing later forces both photo flags to false for every
                // row, even when a cache file exists.
                action = currectAction instanceof String ? (String)currectAction : "";

                if((filterUserWithPhoto || filterUserWithoutPhoto) && !(filterUserWithPhoto && filterUserWithoutPhoto)) {
                     Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                     String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                     ArrayList attributeList = new ArrayList();
                     attributeList.add("objectGuid");
                     String searchString = "";
                     String tempPhotoAttribute = photoAttribute;
                     if(photoAttribute.equalsIgnoreCase("exchangePhoto")) {
                        tempPhotoAttribute = "thumbnailPhoto";
                     }
                     if( filterUserWithPhoto ) {
                             searchString = "(&(objectCategory=person)("+tempPhotoAttribute+"=*))"; // No i18n
                     }
                     else {
                             searchString = "(&(objectCategory=person)(!"+tempPhotoAttribute+"=*))"; // No i18n
                     }
                     ArrayList userList = ADHandler.getObjectsWithOutListener(domainDetails,defaultNamingContext,attributeList,searchString);
                     ArrayList userGuidList = new ArrayList();
                     if(userList!=null && userList.size()>0){
                             for(int indx = 0; indx < userList.size(); indx++) {
                                 Properties userProp = ((Properties) userList.get(indx));
                                 String objectGuid = ((String)((ArrayList)userProp.get("objectGuid")).get(0));
                                 userGuidList.add(objectGuid);
                             }
                      }
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),userGuidList.toArray(),8)); // No I18N
                }
                Criteria attribSearchCrit = null;
                // getJSONArray throws when the key is absent, so any searchCrit without
                // advFiltersArrJson ends in the outer catch with a partial result. An empty array
                // falls through to the plain search.
                JSONArray advFiltersArrJson = searchCrit.getJSONArray("advFiltersArrJson");
                if(advFiltersArrJson.length() >0) {
                    for(int indx=0;indx<advFiltersArrJson.length();indx++)
                    {
                        JSONObject filterObj =  advFiltersArrJson.getJSONObject(indx);
                        String logicalOperator=filterObj.getString("logicalOperator");
                        String attributeName=filterObj.getString("attributeName");
                        // The comparator is read as an int here, where the other overload parses a
                        // string, and the same 5-to-1 and 6-to-2 rewrite follows.
                        Integer comparator=filterObj.getInt("comparator");
                        String conditionValue=filterObj.getString("conditionValue");
                        if(comparator==5)
                        {
                            comparator=1;
                            conditionValue="-";
                        }    
                        else if(comparator==6)
                        {    
                            comparator=2;
                            conditionValue="-";
                        }
                        Criteria advCrit=getCrit(Column.getColumn(tableName,attributeName),conditionValue,comparator);
                        if(attribSearchCrit==null)
                        {
                            attribSearchCrit=advCrit;
                        }
                        else
                        {
                            if(logicalOperator.equalsIgnoreCase("and"))
                            {
                                attribSearchCrit=attribSearchCrit.and(advCrit);
                            }
                            else
                            {
                                attribSearchCrit=attribSearchCrit.or(advCrit);
                            }
                        }
                    }    
                }
                else {
                    if(searchCrit.has("searchString") && searchCrit.has("searchStrAttrib")) { // NO I18N
                        String searchString = searchCrit.getString("searchString");
                        JSONArray searchStrAttribs = (JSONArray)searchCrit.get("searchStrAttrib");
                        if(searchString.length()>0)
                        {
                            if(searchStrAttribs.length()>0)
                            {
                                for(int indx1 =0;indx1<searchStrAttribs.length();indx1++)
                                {
                                    if(attribSearchCrit==null)
                                    {
                                        attribSearchCrit =new Criteria(Column.getColumn(tableName,searchStrAttribs.getString(indx1)),"*"+searchString+"*",2); // No I18N
                                    }    
                                    else
                                    {
                                        attribSearchCrit = attribSearchCrit.or(new Criteria(Column.getColumn(tableName,searchStrAttribs.getString(indx1)),"*"+searchString+"*",2)); // No i18n
                                    }    
                                }
                            }
                            else
                            {
                                attribSearchCrit = new Criteria(Column.getColumn(tableName,"DISPLAY_NAME"),"*"+searchString+"*",2);
                                attribSearchCrit = attribSearchCrit.or(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),"*"+searchString+"*",2));
    
                            }    
                        }    
                    }
                }    
                if(attribSearchCrit!=null)
                {
                    criteria=criteria.and(attribSearchCrit);
                }    
            }    

            if(quickSearchTxt!=null && quickSearchTxt.length()>0)
            {
                Criteria quickSearchCrit = new Criteria(Column.getColumn(tableName,"DISPLAY_NAME"),"*"+quickSearchTxt+"*",2);
                quickSearchCrit = quickSearchCrit.or(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),"*"+quickSearchTxt+"*",2));
                quickSearchCrit = quickSearchCrit.or(new Criteria(Column.getColumn(tableName,"LOGON_NAME"),"*"+quickSearchTxt+"*",2));
                criteria=criteria.and(quickSearchCrit);
            }    

            String noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
            long licensedCount = -1; 
            if(noOfObjects == null) {
                noOfObjects = "100";
            }
            if(!noOfObjects.equalsIgnoreCase("unlimited")) {
                licensedCount = Long.parseLong(noOfObjects);
            }
            
            query.setCriteria(criteria);
            SelectQuery queryForCount =(SelectQuery) query.clone();
            queryForCount.addSelectColumn(Column.getColumn(null,"*").count());
            long totalUsersCount = Long.valueOf(DBUtil.getCount(queryForCount)).intValue();
            
            boolean isCountRestricted = false;
            if(licensedCount!=-1 && totalUsersCount>licensedCount)
            {
                totalUsersCount=licensedCount;
                isCountRestricted=true;
            }
            result.put("totalUsersCount", totalUsersCount); // No i18n

            if(attribDetailsList != null) {
                ArrayList tableList = new ArrayList();
                tableList.add(tableName.toLowerCase());
                for(Hashtable attribInfo : (ArrayList<Hashtable>)attribDetailsList) {
                            String attribColumnName = (String)attribInfo.get("ATTRIB_COLUMN_NAME");
                            String attrTableName = (String)attribInfo.get("TABLE_NAME");
                            if(attrTableName != null && attrTableName.length()>0) {
                            if(!tableList.contains(attrTableName.toLowerCase())) {
                                // Extra attribute tables are joined on UNIQUE_ID, and their
                                // UNIQUE_ID is selected so naming-format lookups can match rows to
                                // users.
                                Join newTabJoin = new Join(tableName,attrTableName,new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"},1);
                                query.addJoin(newTabJoin);
                                tableList.add(attrTableName.toLowerCase());
                                query.addSelectColumn(Column.getColumn(attrTableName,"UNIQUE_ID"));
                            }
                            query.addSelectColumn(Column.getColumn(attrTableName,attribColumnName));
                        }
                } 
            }    
            else {
                for(String attribColumnName : (ArrayList<String>)attribList) {
                    query.addSelectColumn(Column.getColumn(tableName,attribColumnName));
                }
            }
            
            query.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID"));
            query.addSortColumn(new SortColumn(tableName,"DISPLAY_NAME",true));
            query.addSortColumn(new SortColumn(tableName,"SAM_ACCOUNT_NAME",true));
            if(startIndex > 0) {
                Range range = new Range(startIndex,maxItems);
                query.setRange(range);
            }
        DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()) {
                if(!isForNamingFormat){
                    JSONArray userList = new JSONArray();
                    for(Iterator it=dataObject.getRows(tableName);it.hasNext();)
                    {
                        Row row = (Row) it.next();
                        JSONObject object = new JSONObject();
                        for(String attribColumnName : (ArrayList<String>)attribList) {
                            String value=(String) row.get(attribColumnName);
                            if(value==null || value.length()==0) {
                                value="-";
                            }    
                            object.put(attribColumnName,value);
                        }
                            if(photoAttribute!=null)
                            {
                                boolean hasPhotoFile = false;
                                boolean hasPhoto=false;
                                String photoHex = getPhotoFileAsHex(photoFolder,(String)row.get("OBJECT_GUID"));
                                // A refresh reports every user as having no photo file, so the
                                // client fetches photos again.
                                if(photoHex != null && !action.equalsIgnoreCase("isRefreshing")) {
                                    hasPhotoFile = true;
                                    if(photoHex.length() > 0) {
                                        hasPhoto=true;
                                    }
                                }    
                                object.put("HAS_PHOTO",hasPhoto);
                                object.put("HAS_PHOTO_FILE",hasPhotoFile);
                            }
                            userList.put(object);
                    }
                    result.put("userDetails",userList);
                }else{
                    JSONArray userVsAttribValsList = new JSONArray();
                    for(Iterator it=dataObject.getRows(tableName);it.hasNext();)
                    {
                        Row row = (Row) it.next();
                        JSONObject prop = new JSONObject();
                        // The user's UNIQUE_ID is the key for finding that user's rows in the
                        // joined attribute tables within the same DataObject.
                        long uniqueId = (Long)row.get("UNIQUE_ID");
                        for(Hashtable attribInfo : (ArrayList<Hashtable>)attribDetailsList) {
                            String attribTableName = (String)attribInfo.get("TABLE_NAME");
                            String attribColumnName = (String)attribInfo.get("ATTRIB_COLUMN_NAME");
                            String attribLdapName = (String)attribInfo.get("ATTRIB_LDAP_NAME");
                            String value = null;
                            if(attribTableName.equalsIgnoreCase(tableName)) {
                                value=(String) row.get(attribColumnName);
                            }
                            else {
                                Criteria attrValCrit = new Criteria(Column.getColumn(attribTableName,"UNIQUE_ID"), uniqueId, 0);
                                Row attrRow = dataObject.getRow(attribTableName,attrValCrit);
                                if(attrRow != null) {
                                    if(attrRow.get(attribColumnName) instanceof String) {
                                        value=(String) attrRow.get(attribColumnName);
                                    }
                                    else if(attrRow.get(attribColumnName) instanceof Long) {
                                        value=attrRow.get(attribColumnName)+"";
                                    }
                                }
                            }
                            if(value==null || value.length()==0 || value.equalsIgnoreCase("-")) {
                                value="";
                            }
                            prop.put(attribLdapName,value);
                        }
                        userVsAttribValsList.put(prop);
                    }
                    result.put("userDetails",userVsAttribValsList);
                }    
            }
            else {
                result.put("userDetails",new JSONArray());
            }
           }
           catch(Exception ex)
           {
                   ex.printStackTrace();
           }
           return result;
    }

        /**
         * Overload for callers that do not collect audit or object ids. It delegates with null for
         * both lists.
         */
        private static void auditPhotoModification(String domainName, Long loginId, String samAccountName, String objectGuid, String hostId, Integer reportId, ArrayList attributeList, String result, AdventNetResourceBundle rb) throws Exception
    {    
            auditPhotoModification(domainName, loginId, samAccountName, objectGuid, hostId, reportId, attributeList, result, rb, null, null);
    }
    
    /**
     * Writes one audit record for a photo change and adds its ids to the caller's lists. The audit
     * id is always added. The object id is added only when result, lower-cased, contains the
     * lower-cased localised "successfully updated" phrase, which is how the triggers in this class
     * see only successes.
     */
    private static void auditPhotoModification(String domainName, Long loginId, String samAccountName, String objectGuid, String hostId, Integer reportId, ArrayList attributeList, String result, AdventNetResourceBundle rb, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList) throws Exception
    {
            // A single DataObject collects the audit header, object, status and user-modification
            // rows, and is saved in one update at the end.
            DataObject auditDataObj=CommonUtil.getPersistence().constructDataObject();
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,reportId,auditDataObj,rb);
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,samAccountName,objectGuid,domainName,auditDataObj,"user");
        Hashtable audit_info = new Hashtable();
            audit_info.put("object_id",object_id);
            // The result message is stored as error_msg for the object status, whether it reports
            // success or failure.
            audit_info.put("error_msg",result);
        
            auditIdList.add(audit_id);
            if(result.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase()) && auditObjectIdList != null && auditIdList != null) {
                auditObjectIdList.add(object_id);
            }
            
            HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
            ArrayList propsList = new ArrayList();
        // The only audited property is the sAMAccountName, under a fixed label. attributeList is
        // passed as given and is empty from every caller in this class.
        Properties probs = new Properties();
            probs.put("ATTRIB_LDAP_NAME","SAM Account Name"); // NO I18N
            probs.put("ATTRIB_VALUE",samAccountName); // NO I18N
            propsList.add(probs);
            TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.photo_attribute"),samAccountName,domainName,attributeList,propsList,new ArrayList(),result,(Long)audit_info.get("object_id"),auditDataObj,rb);
            CommonUtil.getPersistence().update(auditDataObj);
    }
        
    /**
     * Maps the UI comparator codes 1 to 8 to Criteria comparator codes: 1→0, 2→1, 3→12, 4→13,
     * 7→10, 8→11, with anything else → 12. Code 5 builds an OR of tests for "" and null with
     * comparator 0; code 6 builds an AND of tests for "" and null with comparator 1.
     */
    private static Criteria getCrit(Column column,String value,int comparator)
    {

            switch(comparator)
            {
                    case 1:
                            return new Criteria(column,value,0);

                    case 2:
                            return new Criteria(column,value,1);

                    case 3:
                            return new Criteria(column,value,12);

                    case 4:
                            return new Criteria(column,value,13);

                    case 5:
                            Criteria eqCrit=new Criteria(column,"",0);
                            eqCrit= eqCrit.or(new Criteria(column,null,0));
                            return eqCrit;

                    case 6:
                            Criteria neqCrit=new Criteria(column,"",1);
                            neqCrit=neqCrit.and(new Criteria(column,null,1));
                            return neqCrit;

                    case 7:
                            return new Criteria(column,value,10);
                            
                    case 8:
                            return new Criteria(column,value,11);

                    default:
                            return new Criteria(column,value,12);
            }

    }
         
    /**
     * Builds export rows for one bulk operation: each user's requested attributes keyed by
     * ATTRIB_ID, plus a MESSAGE with the stored RESULT. attributeList holds Properties with
     * ATTRIB_COLUMN_NAME and an Integer ATTRIB_ID. Errors are printed and return the rows built so
     * far.
     */
    public static ArrayList getUserInfoForExport(String uniqueOperationId,ArrayList attributeList,AdventNetResourceBundle rb)
    {
            ArrayList list=new ArrayList();
            try
            {
                String baseTableName="ADSMUserGeneralDetails";
                String photoAttribResultTable="ADSMPhotoMgmtTempTable";
                String successMessage=rb.getString("admp.mgmt.user_mgmt.photo_mgmt.user_photo_updated_successfully");
                SelectQuery query=new SelectQueryImpl(Table.getTable(baseTableName));
                Join join = new Join(baseTableName, photoAttribResultTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);// NO i18N
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn(baseTableName,"UNIQUE_ID")); // NO I18N
                query.addSelectColumn(Column.getColumn(baseTableName,"OBJECT_GUID")); // NO I18N
                for(int indx=0;indx<attributeList.size();indx++)
                {
                    String attribColName=((Properties)attributeList.get(indx)).getProperty("ATTRIB_COLUMN_NAME"); // NO I18N
                    query.addSelectColumn(Column.getColumn(baseTableName,attribColName));
                }    
                query.addSelectColumn(Column.getColumn(photoAttribResultTable,"UNIQUE_ID")); // NO I18N
                query.addSelectColumn(Column.getColumn(photoAttribResultTable,"OBJECT_GUID")); // NO I18N
                query.addSelectColumn(Column.getColumn(photoAttribResultTable,"MGMT_UNIQUE_ID")); // NO I18N
                query.addSelectColumn(Column.getColumn(photoAttribResultTable,"RESULT")); // NO I18N
                Criteria uniqueOpIdCrit = new Criteria(Column.getColumn(photoAttribResultTable,"MGMT_UNIQUE_ID"),uniqueOperationId,0); // NO I18N
                // Rows are limited to this operation and filtered on RESULT with comparator 1
                // against null.
                Criteria crit = uniqueOpIdCrit.and(new Criteria(Column.getColumn(photoAttribResultTable,"RESULT"),null,1)); // NO I18N
                query.setCriteria(crit);
                DataObject resultDo = CommonUtil.getPersistence().get(query);
                for(Iterator it=resultDo.getRows(baseTableName);it.hasNext();)
                {
                    Hashtable userInfo=new Hashtable();
                    Row row=(Row) it.next();
                    for(int indx=0;indx<attributeList.size();indx++)
                    {
                        // ATTRIB_ID is read with get, not getProperty, because it is stored as an
                        // Integer, which getProperty would not return.
                        Integer attribId=(Integer) ((Properties)attributeList.get(indx)).get("ATTRIB_ID"); // NO I18N
                        String attribColName=((Properties)attributeList.get(indx)).getProperty("ATTRIB_COLUMN_NAME"); // NO I18N
                        // Null attribute values are left out, so the export has no key for them.
                        if(row.get(attribColName)!=null)
                        {
                            userInfo.put(attribId, (String)row.get(attribColName));
                        }    
                    }
            
            // The matching result row is found by operation id and this user's GUID within the
            // joined DataObject.
            Row resultRow = resultDo.getRow("ADSMPhotoMgmtTempTable",uniqueOpIdCrit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable","OBJECT_GUID"),(String)row.get("OBJECT_GUID"),0))); // No i18n
            String resultVal = (String)resultRow.get("RESULT");
            // The stored marker SUCCESS is replaced by the localised success text. Failure rows
            // already hold their full message text.
            if(resultVal.equalsIgnoreCase("SUCCESS")) {
                resultVal = successMessage;
            }
            userInfo.put("MESSAGE",resultVal); // NO I18N
                    list.add(userInfo);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return list;
    }
        
        /**
         * Single-account form that wraps the name in a list for the main overload.
         */
        public static String getPhotoFromAD(HttpServletRequest request,String domainName, Long loginId,String photoAttribute,String sAMAccountName)
        {
            ArrayList samAccountNameList = new ArrayList();
            samAccountNameList.add(sAMAccountName);
            return getPhotoFromAD(request,domainName, loginId,photoAttribute,samAccountNameList);
        }

    /**
     * Looks up the given accounts in the directory and writes empty cache files for those without
     * the photo attribute. It returns a JSON string of errors keyed by GUID, or by ALL when no
     * user came back, and "" when there are no errors. Users that do have the attribute are not
     * written by this method.
     */
    public static String getPhotoFromAD(HttpServletRequest request,String domainName, Long loginId,String photoAttribute,ArrayList samAccountNameList)
        {
            String errMsg = "";
            try 
            {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                String searchString = "(&(objectCategory=person)";
                // Example: accounts a and b give
                // (&(objectCategory=person)(|(sAMAccountName=a)(sAMAccountName=b))); a single
                // account gives (&(objectCategory=person)(sAMAccountName=a)). Each name is escaped
                // first. An empty list makes get(0) throw, so "" is returned.
                if(samAccountNameList.size() > 1)
                {
                    searchString+="(|";
                    for(int indx1 = 0;indx1<samAccountNameList.size();indx1++)
                    {
                        String sAMAccountName = (String)samAccountNameList.get(indx1);
                        searchString+="(sAMAccountName="+CommonUtil.escapeSpecialCharacters(sAMAccountName)+")";
                    }
                    searchString+=")";
                }
                else
                {
                    searchString+="(sAMAccountName="+CommonUtil.escapeSpecialCharacters((String)samAccountNameList.get(0))+")";
                }
                
                searchString+=")";
                ArrayList attribList = new ArrayList();
                attribList.add(photoAttribute);
                attribList.add("objectGuid");
                attribList.add("sAMAccountName");
                String photoFolder = getPhotoFolder(request,domainName,photoAttribute);
                File file = new File(photoFolder);
                // The cache folder is created beforehand so the marker writes below have a
                // directory to write into.
                file.mkdirs();
                NativeError errHdlr = new NativeError();
                ArrayList userList = ADHandler.getObjectsWithOutListener(domainDetails,defaultNamingContext,attribList,searchString,errHdlr);
                JSONObject errObj = new JSONObject();
                // When every requested account came back, only the empty-photo markers are written
                // and no error is recorded.
                if(userList!=null && userList.size()>0 && userList.size()==samAccountNameList.size()){
                    for(int indx = 0; indx < userList.size(); indx++) {
                        Properties userProp = ((Properties) userList.get(indx));
                        if(userProp.get(photoAttribute) == null) {
                            String objectGuid = ((String)((ArrayList)userProp.get("objectGuid")).get(0));
                            UserPhotoMgmtUtil.writePhotoToFile(getPhotoFolder(request,domainName,photoAttribute),"",objectGuid);
                        }
                    }
                }
                else if(userList!=null && userList.size()>0) {
                    for(int indx = 0; indx < userList.size(); indx++) {
                        Properties userProp = ((Properties) userList.get(indx));
                        // A returned user whose sAMAccountName is not in the requested list gets
                        // an error entry under its GUID. The error text comes from the handler's
                        // ERROR_MESSAGE key when present, otherwise from a fixed key.
                        if(!samAccountNameList.contains((String)((ArrayList)userProp.get("sAMAccountName")).get(0))) 
                        {
                        Hashtable errTable = errHdlr.getError(domainName);
                        if(errTable != null && !errTable.isEmpty()) {
                            String error = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.alert_AD_error")+ " - " +rb.getString(((String)errTable.get("ERROR_MESSAGE")));
                            errObj.put((String)((ArrayList)userProp.get("objectGuid")).get(0),error);
                        }    
                        else {
                            String error = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.alert_AD_error")+ " - " +rb.getString("admp.ad_explorer.favorites.text.unable_retrieve_props_for_object");
                            errObj.put((String)((ArrayList)userProp.get("objectGuid")).get(0),error);
                        }
                    }    
                    if(userProp.get(photoAttribute) == null) {
                        String objectGuid = ((String)((ArrayList)userProp.get("objectGuid")).get(0));
                        UserPhotoMgmtUtil.writePhotoToFile(getPhotoFolder(request,domainName,photoAttribute),"",objectGuid);
                    }
                }
            }
            else {
                    // When nothing came back, the error handler's message, if there is one, is
                    // stored under ALL. With no handler error the method returns "".
                    Hashtable errTable = errHdlr.getError(domainName);
                if(errTable != null && !errTable.isEmpty()) {
                               String error = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.alert_AD_error")+ " - " +rb.getString(((String)errTable.get("ERROR_MESSAGE")));
                errObj.put("ALL",error);
                }
            }
                errMsg = errObj.length() > 0 ? errObj.toString() : errMsg;
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            return errMsg;
        }
        
        /**
         * Removes the cached exchangePhoto files for one bulk operation. The path is the photo
         * folder with exchangePhoto replaced by cachedExchangePhotos, followed by the operation
         * id. Example: ...userPhotos\exchangePhoto\<domain>\ becomes
         * ...userPhotos\cachedExchangePhotos\<domain>\<opId>, the same path
         * getCachedExchPhotoFolder builds.
         */
        public static void deleteExchCacheFolder(String photoFolderPath,String uniqueOperationId)
        {
        try {
            photoFolderPath = photoFolderPath.replace("exchangePhoto","cachedExchangePhotos"); 
            // The operation id is appended to a filesystem path, so it must pass the file-name
            // check. Otherwise the exception is printed and nothing is deleted.
            if(!ClientUtil.isValidFileName(uniqueOperationId)){
                throw new Exception("Invalid file name");
            }
            photoFolderPath += uniqueOperationId;
            File cacheFolder = new File(photoFolderPath);
            if(cacheFolder.exists()) {
                File[] cacheFiles = cacheFolder.listFiles();
                // Only the folder's direct children are deleted and each result is ignored. A
                // non-empty subfolder makes the final folder delete fail, which is logged.
                for(int i=0;i<cacheFiles.length;i++) {
                    cacheFiles[i].delete();
                }
                if(cacheFolder.delete()) {
                    logger.log(Level.INFO, "Exchange Cache Folder Deleted Successfully");
                }
                else {
                    logger.log(Level.INFO, "some Error Occured while deleting cached exchange photos");
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
        
    /**
     * Returns the cached photo for a GUID as hex. The result is null for an invalid GUID, a
     * missing file, or a file older than seven days; "" for an empty marker file; and the hex text
     * otherwise. Callers such as getUsers rely on these three outcomes.
     */
    public static String getPhotoFileAsHex(String photoFolder,String objectGuid)
    {
        FileInputStream fileInputStream = null ;
        String hexValOfImage  =  null;
        try {
            if(!CommonUtil.isValidGuid(objectGuid)){
                throw new Exception("Invalid Guid");
            }
            File photoFile = new File(photoFolder+objectGuid);
            if(photoFile!=null && photoFile.exists())
            {
                long diffLastModified = (new Date()).getTime() - photoFile.lastModified();
                // 7*24*60*60*1000 is 604,800,000 ms, so files modified within the last seven days
                // are read and older ones are deleted. That makes the next listing report no
                // cached file.
                if(diffLastModified < new Long(7 * 24 * 60 * 60 * 1000)) {
                        fileInputStream = new FileInputStream(photoFile);
                    // The whole file is read with one read call into an array sized from its
                    // length, then turned into hex by StrUtil.
                    byte[] bFile = new byte[(int)photoFile.length()];
                    fileInputStream.read(bFile);
                    hexValOfImage = StrUtil.byteArrayToHexString(bFile);
                    }
                else {
                    photoFile.delete();
                }    
            }
        }    
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
                if(fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    }
                    catch(Exception ex) 
                {
                    }
                }
        }
        return hexValOfImage;
    }
        
        /**
         * Reads any file path as hex, with no GUID check and no age limit. It returns null when
         * the file does not exist.
         */
        public static String getPhotoFileAsHexForReport(String photo)
    {
        FileInputStream fileInputStream = null ;
        String hexValOfImage  =  null;
        try {
            File photoFile = new File(photo);
            if(photoFile!=null && photoFile.exists())
            {
                fileInputStream = new FileInputStream(photoFile);
                byte[] bFile = new byte[(int)photoFile.length()];
                fileInputStream.read(bFile);
                hexValOfImage = StrUtil.byteArrayToHexString(bFile);
            }    
        }    
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
                if(fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    }
                    catch(Exception ex) 
                {
                    }
                }
        }
        return hexValOfImage;
    }
        
        public static String getPhotoFolder(HttpServletRequest request,String domainName,String photoLdapName) throws Exception
        {
            if(ClientUtil.isValidFileName(domainName) && ClientUtil.isValidFileName(photoLdapName)){
                String photoFolder = request.getSession().getServletContext().getRealPath("/")+"temp\\userPhotos\\"+photoLdapName+"\\"+domainName+"\\"; // NO I18N
                return photoFolder;
            }
            throw new Exception("Invalid File name");
        }
        
        /**
         * Expresses a file's location relative to the web application root. URI.relativize returns
         * the file's own URI unchanged when it is not under that root.
         */
        public static String getRelativeFilePath(HttpServletRequest request,File photoFile) {
            URI photoFileURI = photoFile.toURI();
            String baseFolder = request.getSession().getServletContext().getRealPath("/");
            File baseFolderFile = new File(baseFolder);
            URI baseURI = baseFolderFile.toURI();
            URI relativeURI = baseURI.relativize(photoFileURI);
            return relativeURI.toString();
        }
        
        /**
         * Same folder shape as getPhotoFolder with the attribute part set to cachedExchangePhotos,
         * followed by the operation id with no trailing separator.
         */
        public static String getCachedExchPhotoFolder(HttpServletRequest request,String domainName,String uniqueOperationId) throws Exception {
            return getPhotoFolder(request,domainName,"cachedExchangePhotos")+uniqueOperationId;
        }
        
        /**
         * Looks up the column, table and LDAP names for the given LDAP attribute names. It returns
         * the list of Hashtables that getUsers accepts as attribDetailsOrList. A null or empty
         * input, or any error, returns an empty or partial list.
         */
        public static ArrayList<Hashtable> getAttributeInfo(ArrayList<String> attributeList) {
            
            ArrayList<Hashtable> attributeDetList = new ArrayList();
            try {
                if(attributeList!=null && attributeList.size()>0)
        {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));// No i18n
                    query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));// No i18n
                    query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));// No i18n
                    query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));// No i18n
                    query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"));// No i18n
                    // Two groups are OR'ed, both limited to the requested LDAP names. The first
                    // passes comparator 7 against 1501. The second passes comparator 14 against
                    // 1501 and 2000 and has TABLE_NAME equal to ADSMUserCustomDetails.
                    Criteria normalAttrCrit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),Integer.valueOf(1501),7);// No i18n
                    normalAttrCrit = normalAttrCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"),attributeList.toArray(),8));// No i18n
                    Criteria custAttrCrit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),new Integer[]{Integer.valueOf(1501),Integer.valueOf(2000)},14);// No i18n
                    custAttrCrit = custAttrCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"),attributeList.toArray(),8));// No i18n
                    custAttrCrit = custAttrCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"),"ADSMUserCustomDetails",0));// No i18n
                    normalAttrCrit = normalAttrCrit.or(custAttrCrit);
                    query.setCriteria(normalAttrCrit);
                    DataObject attribDO = CommonUtil.getPersistence().get(query);
                    if(!attribDO.isEmpty()) {
                        for(Iterator it = attribDO.getRows("ADSMAttributeDetails");it.hasNext();) {
                            Hashtable attrInfo = new Hashtable();
                            Row row = (Row)it.next();
                            // Hashtable rejects null values, so a row with an empty column throws
                            // here and stops the list at the rows already added.
                            attrInfo.put("ATTRIB_ID",row.get("ATTRIB_ID"));// No i18n
                            attrInfo.put("ATTRIB_COLUMN_NAME",row.get("ATTRIB_COLUMN_NAME"));// No i18n
                            attrInfo.put("TABLE_NAME",row.get("TABLE_NAME"));// No i18n
                            attrInfo.put("ATTRIB_LDAP_NAME",row.get("ATTRIB_LDAP_NAME"));// No i18n
                            attributeDetList.add(attrInfo);
                        }
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            return attributeDetList;
        }
        
        /**
         * Returns the name format saved for a login under the keys defaultFormatType and
         * defaultFormat. Both default to %displayName% when no row exists or the read fails.
         */
        public static Properties getDefaultFormatForHDT(Long loginId) {
            String defaultFormatType = "%displayName%";// NO I18N
            String defaultFormat = "%displayName%";// NO I18N
            try {
                Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtSettings","LOGIN_ID"),loginId,0);// NO I18N
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMPhotoMgmtSettings",crit);//NO I18N
                if(!dataObj.isEmpty()) {
                    Row row = dataObj.getRow("ADSMPhotoMgmtSettings");//NO I18N
                    defaultFormatType = (String)row.get("FORMAT_TYPE");
                    defaultFormat = (String)row.get("FORMAT_VALUE");
                }    
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            Properties formatProp = new Properties();
            formatProp.setProperty("defaultFormatType",defaultFormatType);  // NO I18N
            formatProp.setProperty("defaultFormat",defaultFormat);  // NO I18N
            return formatProp;
        }    
        /**
         * Saves the name format for a login. It inserts a new row when the login has none and
         * otherwise updates the existing row in place. Failures are only printed.
         */
        public static void setDefaultFormatForHDT(Long loginId,String formatType,String formatValue) {
            try {
                Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtSettings","LOGIN_ID"),loginId,0);// NO I18N
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMPhotoMgmtSettings",crit);//NO I18N
                if(dataObj.isEmpty()) {
                    Row row = new Row("ADSMPhotoMgmtSettings");//NO I18N
                    row.set("LOGIN_ID",loginId);
                    row.set("FORMAT_TYPE",formatType);
                    row.set("FORMAT_VALUE",formatValue);
                    dataObj = CommonUtil.getPersistence().constructDataObject();
                    dataObj.addRow(row);
                    CommonUtil.getPersistence().add(dataObj);
                }
                else {
                    Row row = dataObj.getRow("ADSMPhotoMgmtSettings");//NO I18N
                    row.set("FORMAT_TYPE",formatType);
                    row.set("FORMAT_VALUE",formatValue);
                    dataObj.updateRow(row);
                    CommonUtil.getPersistence().update(dataObj);
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        
        /**
         * Maps a file extension to a MIME type: jpg gives image/jpeg, ico gives image/x-icon, and
         * any other value is appended to "image/" as given, for example png gives image/png. The
         * match is case-sensitive, so JPG gives image/JPG. A null extension returns just "image/".
         */
        public static String getContentTypeFromFileExtn(String fileExtn) {
            String returnStr = "image/";// No i18n
            if(fileExtn!=null) {
                if(fileExtn.equals("jpg")) {
                    fileExtn = "jpeg";// No i18n
                }
                else if(fileExtn.equals("ico")) {
                    fileExtn = "x-icon";// No i18n
                }
                returnStr += fileExtn;
            }
            return returnStr;
        }
        
        /**
         * Detects the type from the photo's leading hex bytes and maps it to a MIME type. Example:
         * a hex string that getFileExt reads as gif yields image/gif.
         */
        public static String getContentType(String photoHex) {
            String fileExtn = getFileExt(photoHex);
            return getContentTypeFromFileExtn(fileExtn);
        }
        
        /**
         * Picks an extension from the start of the hex, compared in lower case, so upper-case hex
         * matches too. Five known prefixes map to jpg, gif, png, bmp or ico, and anything else,
         * including an empty string, defaults to jpg. A null argument throws at toLowerCase.
         */
        public static String getFileExt(String photoHex) {
            String fileExtn = "jpg";// No i18n
            String lowerCaseHex = photoHex.toLowerCase();
            if(lowerCaseHex.startsWith("ffd8ffe0")) {// No i18n
                fileExtn = "jpg";// No i18n
            }
            else if(lowerCaseHex.startsWith("47494638")) {// No i18n
                fileExtn = "gif";// No i18n
            }
            else if(lowerCaseHex.startsWith("89504e47")) {// No i18n
                fileExtn = "png";// No i18n
            }
            else if(lowerCaseHex.startsWith("424d")) {// No i18n
                fileExtn = "bmp";// No i18n
            }
            else if(lowerCaseHex.startsWith("00000100")) {// No i18n
                fileExtn = "ico";// No i18n
            }
            else {
                fileExtn = "jpg";// No i18n
            }
            return fileExtn;
        }
        
    }
