/*
 * Provides static helpers for building profile zip archives and recording profile audits. Each
 * write helper opens one ZipEntry on the caller's stream, writes JSON, properties, raw bytes, a
 * string or an XML document into it, and closes the entry in a finally block. That close leaves
 * the stream ready for the next entry even after a failure, while the stream itself stays open for
 * the caller. The other helpers map profile ids to names in FwExtensionProfile and build a
 * technician audit log entry for create, update, delete and download actions.
 */
package com.calvodex.ads.fw.extensions.common.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ExtensionProfileUtil {

    /**
     * The archive name is derived only from the id, e.g. profileId 12 passes "profile12" to the
     * ZIP file-name formatter.
     */
    public static String getZipPath(Long profileId){
        return ExtensionProfileConstant.FileFormat.ZIP.getFileName("profile"+profileId);
    }

    public static void writeJsonToZip(ZipOutputStream zipOutputStream, String zipEntryPath, JSONObject jsonObject) throws IOException {
        try{
            ZipEntry zipEntry=new ZipEntry(zipEntryPath);
            zipOutputStream.putNextEntry(zipEntry);
            // JSON is pretty-printed with a four-space indent before being written as bytes.
            zipOutputStream.write(jsonObject.toString(4).getBytes());
        }finally {
            zipOutputStream.closeEntry();
        }
    }

    public static void writePropertiesToZip(ZipOutputStream zipOutputStream, String zipEntryPath, Properties properties) throws IOException {
        try{
            ZipEntry zipEntry=new ZipEntry(zipEntryPath);
            zipOutputStream.putNextEntry(zipEntry);
            // Properties.store also writes a date comment line at the top of each entry; the null
            // argument only omits a custom comment.
            properties.store(zipOutputStream,null);
        }finally {
            zipOutputStream.closeEntry();
        }
    }

    public static void writeInputStreamToZip(ZipOutputStream zipOutputStream, String zipEntryPath, InputStream inputStream) throws IOException {
        try{
            ZipEntry zipEntry=new ZipEntry(zipEntryPath);
            zipOutputStream.putNextEntry(zipEntry);
            byte[] buffer=new byte[4096];
            int bytesRead;
            // Copies in 4096-byte chunks until read returns a non-positive count; the input stream
            // is not closed here.
            while((bytesRead=inputStream.read(buffer))>0){
                zipOutputStream.write(buffer,0,bytesRead);
            }
        }finally {
            zipOutputStream.closeEntry();
        }
    }

    public static void writeStringToZip(ZipOutputStream zipOutputStream, String zipEntryPath, String content) throws IOException {
        try{
            ZipEntry zipEntry=new ZipEntry(zipEntryPath);
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.write(content.getBytes());
        }finally {
            zipOutputStream.closeEntry();
        }
    }

    public static void writeDocumentToZip(ZipOutputStream zipOutputStream, String zipEntryPath, Document document) throws IOException {
        try{
            ZipEntry zipEntry=new ZipEntry(zipEntryPath);
            zipOutputStream.putNextEntry(zipEntry);

            TransformerFactory transformerFactory=TransformerFactory.newInstance();
            Transformer transformer=transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT,"yes");
            // The indent-amount property is an extension key read by Xalan-based transformers such
            // as the JDK default; it sets four-space nesting.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");

            DOMSource source=new DOMSource(document);
            StreamResult result=new StreamResult(zipOutputStream);

            transformer.transform(source,result);
        } catch (TransformerException e) {
            throw new ExtensionException("Error while writing XML file",e);
        }
        finally {
            zipOutputStream.closeEntry();
        }
    }

    public static HashMap<Long,String> getExtensionProfileNamesFromProfileIds(Long... profileIds){
        HashMap<Long,String> res=new HashMap<>();
        // Fetches all requested ids in one query, using an array value with comparator code 8.
        Criteria criteria=new Criteria(Column.getColumn("FwExtensionProfile", "UID"),profileIds,8);
        Iterator profileRows=DBUtil.getRows("FwExtensionProfile",criteria);
        // Ids with no matching row are simply absent from the returned map.
        while(profileRows.hasNext()){
            Row profileRow=(Row) profileRows.next();
            res.put((Long) profileRow.get("UID"),(String) profileRow.get("NAME"));
        }
        return res;
    }

    public static void addExtensionProfileTechnicianAudit(ExtensionProfileConstant.ExtensionProfileOperation customOperation, Long processStartTime, String message, String key, String value, String status, HttpServletRequest request, boolean bulkOperation) {
        String operation=null;
        String presentTensePerformedAction=null;
        // Maps the operation to its manager action name and a localized verb; any other operation
        // leaves both null.
        switch (customOperation) {
            case CREATE:
                operation=ExtensionProfileManager.getManagerInstance().getActionName(customOperation);
                presentTensePerformedAction= I18NUtil.getMessage("ads.common.text.create");
                break;

            case UPDATE:
                operation=ExtensionProfileManager.getManagerInstance().getActionName(customOperation);
                presentTensePerformedAction=I18NUtil.getMessage("ads.common.text.update");
                break;

            case DELETE:
                operation=ExtensionProfileManager.getManagerInstance().getActionName(customOperation);
                presentTensePerformedAction=I18NUtil.getMessage("ads.common.text.delete");
                break;

            case DOWNLOAD:
                operation=ExtensionProfileManager.getManagerInstance().getActionName(customOperation);
                presentTensePerformedAction=I18NUtil.getMessage("ads.common.text.download");
                break;

            default:
                break;
        }
        String finalOldVal=null;
        String finalNewVal=null;
        // Old and new values are recorded for single operations, and for bulk ones only when the
        // action name is "Modify".
        if(!bulkOperation||operation.equalsIgnoreCase("Modify")){
            finalOldVal=key;
            finalNewVal=value;
        }
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Extension Profiles", presentTensePerformedAction, operation, finalOldVal, finalNewVal);
        auditLog.setStatus(status);
        if (processStartTime != null) {
            // Process time is measured from the given start time to now; a null start time leaves
            // it unset.
            auditLog.setProcessTime(System.currentTimeMillis()  - processStartTime);
        }
        if (message != null) {
            auditLog.setMessage(message);
        }
        JSONObject log = TechnicianAuditHandler.getAuditLog(auditLog);
        // For bulk operations value must be a JSON array of objects, and the first object's VALUE
        // names the resource, e.g. value "[{\"VALUE\":\"Sales\"}]" gives resource_name "Sales".
        if (bulkOperation) {
            log.put("resource_name", new JSONArray(value).getJSONObject(0).getString("VALUE"));
        }
        TechnicianAuditHandler.indexAuditLog(request, log);
    }
}
