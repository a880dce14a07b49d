/*
 * Holds the settings and current value of a photo field in a form layout: a photo file path, the
 * directory attribute name it targets, a flag for whether the value is a file, a flag for photo
 * removal, and an operation id that selects the folders UserPhotoMgmtUtil.getPhotoFolderPath
 * returns. The init overloads load these from a layout table row or from JSON, and
 * serializeToJSONObject writes the same five keys that init(JSONObject) reads. addRow and
 * updateRow write them back to the layout table, and the bulk methods move them into and out of a
 * per-object row. The five fields are mutable and shared by every method. checkUniqueOperationId,
 * cachePhotoFile, applyTemplate and setValuesFromAD can replace the id or path, so what a later
 * call reads depends on which of these ran before it.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FcPhotoFileUpload extends Component {

    /**
     * Starts as "", so hasEmptyValue reports empty until a value is loaded. Paths built in this
     * class join parts with a backslash, and several methods take the file name as the text after
     * the last backslash.
     */
    private String photoFilePath = "";
    /**
     * A null table column falls back to "thumbnailPhoto", while setValue falls back to "".
     */
    private String photoAttribute = "";
    private Boolean isFileAsInput = false;
    private Boolean isRemovePhoto = false;
    /**
     * Passed to UserPhotoMgmtUtil.getPhotoFolderPath to pick folders. updateRow and applyTemplate
     * replace it with a new id. checkUniqueOperationId replaces it when the id is already stored,
     * and setValuesFromAD replaces it when the source folder exists.
     */
    private String uniqueOperationId = "";
    public static int auditDisplayWidth = 72;
    public static int auditDisplayHeight = 75;

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // An empty JSONObject has length 0, so the two-argument init reads the settings from the
        // layout table.
        init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // With no JSON values, the row is read from the layout table by this field's layout field
        // id. If no row is found, the fields keep their current values. An exception is printed,
        // and any assignments made before it stay.
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getRow(layoutDatatableName);
                    // Each null column gets a default: "" for the path and id, "thumbnailPhoto"
                    // for the attribute, and false for both flags.
                    photoFilePath = (String) r.get("PHOTO_FILE_PATH") != null ? (String) r.get("PHOTO_FILE_PATH") : "";
                    photoAttribute = (String) r.get("PHOTO_LDAP_ATTRIBUTE") != null ? (String) r.get("PHOTO_LDAP_ATTRIBUTE") : "thumbnailPhoto";
                    isFileAsInput = (Boolean) r.get("IS_FILE_AS_INPUT") != null ? ((Boolean) r.get("IS_FILE_AS_INPUT")) : false;
                    isRemovePhoto = (Boolean) r.get("IS_REMOVE_PHOTO") != null ? ((Boolean) r.get("IS_REMOVE_PHOTO")) : false;
                    uniqueOperationId = (String) r.get("UNIQUE_OPERATION_ID") != null ? (String) r.get("UNIQUE_OPERATION_ID") : "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            init(fcComponentJsonObject);
        }
    }

    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // With a null DataObject this delegates to the overload that queries persistence.
        // Otherwise the row is taken from the given DataObject, and no query is issued.
        if (dataObject == null) {
            init(fcLayoutField, fcComponentJsonObject);
        } else {
            super.init(fcLayoutField);
            if (fcComponentJsonObject.length() == 0) {
                Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
                try {
                    Row r = dataObject.getRow(layoutDatatableName, cri);
                    if (r != null) {
                        photoFilePath = (String) r.get("PHOTO_FILE_PATH") != null ? (String) r.get("PHOTO_FILE_PATH") : "";
                        photoAttribute = (String) r.get("PHOTO_LDAP_ATTRIBUTE") != null ? (String) r.get("PHOTO_LDAP_ATTRIBUTE") : "thumbnailPhoto";
                        isFileAsInput = (Boolean) r.get("IS_FILE_AS_INPUT") != null ? ((Boolean) r.get("IS_FILE_AS_INPUT")) : false;
                        isRemovePhoto = (Boolean) r.get("IS_REMOVE_PHOTO") != null ? ((Boolean) r.get("IS_REMOVE_PHOTO")) : false;
                        uniqueOperationId = (String) r.get("UNIQUE_OPERATION_ID") != null ? (String) r.get("UNIQUE_OPERATION_ID") : "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                init(fcComponentJsonObject);
            }
        }
    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {
        // getString throws JSONException when a key is missing. The assignments run in order, so a
        // missing key leaves the earlier fields updated and the later ones unchanged. The two
        // flags are parsed from toString, so a JSON true and the string "true" both give true, and
        // any other value gives false.
        try {
            photoFilePath = fcComponentJsonObject.getString("photoFilePath");
            photoAttribute = fcComponentJsonObject.getString("photoAttribute");
            uniqueOperationId = fcComponentJsonObject.get("uniqueOperationId").toString();
            isFileAsInput = Boolean.parseBoolean(fcComponentJsonObject.get("isFileAsInput").toString());
            isRemovePhoto = Boolean.parseBoolean(fcComponentJsonObject.get("isRemovePhoto").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        // These keys match what init(JSONObject) reads, so the output can be fed back into it.
        JSONObject fcPhotoFileUploadObject = new JSONObject();
        try {
            fcPhotoFileUploadObject.put("photoFilePath", photoFilePath);
            fcPhotoFileUploadObject.put("photoAttribute", photoAttribute);
            fcPhotoFileUploadObject.put("isFileAsInput", isFileAsInput);
            fcPhotoFileUploadObject.put("uniqueOperationId", uniqueOperationId);
            fcPhotoFileUploadObject.put("isRemovePhoto", isRemovePhoto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcPhotoFileUploadObject;
    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        // checkUniqueOperationId can replace both the id and photoFilePath, so it runs before
        // those two columns are set. The cache folder is created last, so it uses the final id.
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("PHOTO_LDAP_ATTRIBUTE", photoAttribute);
        r.set("IS_FILE_AS_INPUT", isFileAsInput);
        r.set("IS_REMOVE_PHOTO", isRemovePhoto);
        checkUniqueOperationId();
        r.set("PHOTO_FILE_PATH", photoFilePath);
        r.set("UNIQUE_OPERATION_ID", uniqueOperationId);
        dataObj.addRow(r);
        createDirectoryForLayoutCachedPhotos();
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // The FcLayoutFields row is found by field id. If it is absent, an error entry keyed by
        // that field id is recorded and false is returned.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            if (fieldsRow == null) {
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
            cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
            Row r = dataObj.getRow(layoutDatatableName, cri);
            // A missing component row returns false and records no error entry.
            if (r == null) {
                return false;
            }
            r.set("PHOTO_LDAP_ATTRIBUTE", photoAttribute);
            r.set("IS_FILE_AS_INPUT", isFileAsInput);
            r.set("IS_REMOVE_PHOTO", isRemovePhoto);
            // Each update gets a fresh id. When the value is an existing file, it is copied into a
            // sibling folder named by the new id under the file's grandparent, and the stored path
            // points to the copy. For example, ...\cache\old\a.jpg becomes
            // ...\cache\<newId>\a.jpg. If the file does not exist, the path is stored unchanged
            // with the new id.
            uniqueOperationId = UserPhotoMgmtUtil.getNewUniqueOperationId();
            if (isFileAsInput) {
                File file = new File(photoFilePath);
                if (file.exists()) {
                    File destFolder = new File(file.getParentFile().getParentFile().getCanonicalPath() + "\\" + uniqueOperationId);
                    FileUtils.copyFileToDirectory(file, destFolder, false);
                    photoFilePath = destFolder.getCanonicalPath() + "\\" + file.getName();
                }
            }
            r.set("PHOTO_FILE_PATH", photoFilePath);
            r.set("UNIQUE_OPERATION_ID", uniqueOperationId);
            dataObj.updateRow(r);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes the folder getPhotoFolderPath returns for 0 and the current id. The mkdirs result is
     * ignored, so an existing folder is fine.
     */
    private void createDirectoryForLayoutCachedPhotos() {
        try {
            String layoutDirectoryPath = UserPhotoMgmtUtil.getPhotoFolderPath(0, uniqueOperationId);
            File file = new File(layoutDirectoryPath);
            file.mkdirs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getPhotoFilePath() {
        return photoFilePath;
    }

    public String getPhotoAttribute() {
        return photoAttribute;
    }

    public Boolean getIsRemovePhoto() {
        return isRemovePhoto;
    }

    public Boolean getIsFileAsInput() {
        return isFileAsInput;
    }

    public String getUniqueOperationId() {
        return uniqueOperationId;
    }

    /**
     * Returns true when the client path counts as changed. Equal strings mean unchanged. Example:
     * the client path ...\layoutCachedPhotos\x\a.jpg against the stored path ...\other\a.jpg
     * compares a.jpg with a.jpg and gives false. If a path has no backslash, lastIndexOf gives -1,
     * and the whole string is compared.
     */
    public boolean comparePaths(String toClientPath) {
        if (toClientPath.compareTo(photoFilePath) != 0) {
            // A locally cached copy with the same file name counts as unchanged
            if ((toClientPath.indexOf("layoutCachedPhotos") != -1)
                    && (toClientPath.substring(toClientPath.lastIndexOf("\\") + 1).compareTo(photoFilePath.substring(photoFilePath.lastIndexOf("\\") + 1)) == 0)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        FcPhotoFileUpload toClientC = (FcPhotoFileUpload) toClientField.getIComponent();
        String toClientPath = toClientC.getPhotoFilePath();
        Boolean toClientIsRemovePhoto = toClientC.getIsRemovePhoto();
        Boolean fromClientIsRemovePhoto = isRemovePhoto;
        String toClientPhotoAttribute = toClientC.getPhotoAttribute();
        if (comparePaths(toClientPath)
                || toClientPhotoAttribute.compareTo(photoAttribute) != 0
                || toClientIsRemovePhoto != fromClientIsRemovePhoto) {
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public boolean hasEmptyValue() {
        return hasEmptyValue(false);
    }

    @Override
    public boolean hasEmptyValue(boolean isModification) {
        // During a modification, a set remove flag counts as a value. Otherwise the field is empty
        // only when the path is exactly "". A path of spaces counts as non-empty here, while
        // getValueForValidation trims it.
        if (isModification && isRemovePhoto) {
            return false;
        } else if (photoFilePath != null && photoFilePath.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the file into the folder getPhotoFolderPath returns for 1 and the current id. If that
     * folder already exists, its plain files are deleted first so only the new copy remains, and
     * subfolders are kept. Returns the copy's File, or null if any step throws.
     */
    public File cachePhotoFile(File file) {
        File returnFile = null;
        try {
            String destFilePath = UserPhotoMgmtUtil.getPhotoFolderPath(1, uniqueOperationId);
            File destFile = new File(destFilePath);
            if (!destFile.exists()) {
                destFile.mkdirs();
            } else {
                File[] fileList = destFile.listFiles();
                for (File f : fileList) {
                    if (!f.isDirectory()) {
                        f.delete();
                    }
                }
            }
            FileUtils.copyFileToDirectory(file, destFile, false);
            destFilePath += ("\\" + file.getName());
            returnFile = new File(destFilePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnFile;
    }

    /**
     * Returns "-" for an empty path. Returns "" when no matching file is found or an error occurs,
     * and otherwise the HTML tag for the matching file.
     */
    public String getMatchingFileAsHtml(String path, AdventNetResourceBundle rb) {
        String src = "";
        try {
            if (path.equals("")) {
                return "-";
            } else {
                File matchingFile = UserPhotoMgmtUtil.getMatchingFile(path, photoAttribute);
                if (matchingFile != null) {
                    src = UserPhotoMgmtUtil.getHtmlTagForFile(matchingFile);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return src;
    }

    @Override
    public Object getValueForValidation() {
        String returnStr = "";
        try {
            if (photoFilePath.trim().length() == 0) {
                return returnStr;
            }
            File file = UserPhotoMgmtUtil.getMatchingFile(photoFilePath, photoAttribute);
            if (file == null || file.isDirectory()) {
                if (photoFilePath.indexOf("%") == -1) {
                    returnStr = photoFilePath;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnStr;
    }

    private void checkUniqueOperationId() {
        // If any layout row already stores this id, a new id is taken. When the value is an
        // existing file, it is copied into the sibling folder for that id. Here the path is built
        // from the File's string form rather than from the canonical path that updateRow uses.
        Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "UNIQUE_OPERATION_ID"), uniqueOperationId, 0);
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
            if (!dataObject.isEmpty()) {
                String newUniqueOperationId = UserPhotoMgmtUtil.getNewUniqueOperationId();
                uniqueOperationId = newUniqueOperationId;
                if (isFileAsInput) {
                    File file = new File(photoFilePath);
                    if (file.exists()) {
                        File destFolder = new File(file.getParentFile().getParentFile() + "\\" + newUniqueOperationId);
                        FileUtils.copyFileToDirectory(file, destFolder, false);
                        photoFilePath = destFolder + "\\" + file.getName();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        if (isRemovePhoto && hasEmptyValue()) {
            fcAttribute.setAttributeValue("");
        } else {
            fcAttribute.setAttributeValue(photoFilePath);
        }
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        String[] ldapNames = UserPhotoMgmtUtil.photoAttribLdapNames;
        for (int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            for (int j = 0; j < ldapNames.length; j++) {
                if (ldapNames[j].equalsIgnoreCase(headerLdapName)) {
                    photoFilePath = valueVector.get(i).toString().trim();
                    photoAttribute = ldapNames[j];
                    filledheaders.add(headerLdapName);
                    isFilled = true;
                    break;
                }
            }
        }
        return isFilled;
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        try {
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            FcAttributes fcAttribute = fcAttributesList.get(0);
            String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
            if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                if (row == null) {
                    row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    dataObj.addRow(row);
                }
                row.set(fcAttribute.getAttribColumnName(), photoFilePath);
                row.set("PHOTO_MGMT_UNIQUE_ID", uniqueOperationId);
                row.set("PHOTO_LDAP_ATTRIBUTE", photoAttribute);
                dataObj.updateRow(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        try {
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            FcAttributes fcAttribute = fcAttributesList.get(0);
            String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
            if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty()
                    && dataObj.containsTable(bulkLayoutTableName)) {
                Row row = dataObj.getFirstRow(bulkLayoutTableName);
                if (row != null && row.get(fcAttribute.getAttribColumnName()) != null) {
                    hasValue = true;
                    photoFilePath = (String) row.get(fcAttribute.getAttribColumnName());
                    photoAttribute = (String) row.get("PHOTO_LDAP_ATTRIBUTE");
                    // The "removePhoto" value becomes the remove flag with an empty path. An empty
                    // path makes isLocallyCachedFile return false.
                    if (photoFilePath.equals("removePhoto")) {
                        isRemovePhoto = true;
                        photoFilePath = "";
                    }
                    isFileAsInput = isLocallyCachedFile(photoFilePath);
                    uniqueOperationId = (String) row.get("PHOTO_MGMT_UNIQUE_ID");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hasValue;
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        try {
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            FcAttributes fcAttribute = fcAttributesList.get(0);
            boolean isModification = prop.get("isModification") != null ? ((Boolean) prop.get("isModification")) : false;
            File file = new File(photoFilePath);
            if (file.exists()) {
                if (file.getPath().indexOf("ForAudit") != -1) {
                    fcAttribute.setAttributeValue(file.getCanonicalPath());
                } else if (file.getPath().indexOf("ForTemplate") != -1 || file.getPath().indexOf("ForExecution") != -1) {
                    fcAttribute.setAttributeValue(photoFilePath.substring(photoFilePath.lastIndexOf("\\") + 1));
                } else {
                    fcAttribute.setAttributeValue(photoFilePath);
                }
            } else {
                if (!hasEmptyValue(isModification)) {
                    fcAttribute.setAttributeValue(photoFilePath);
                } else {
                    fcAttribute.setAttributeValue(null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        try {
            //Copying the layout field photo file before making any change to the current layout field
            String newUniqueOperationId = UserPhotoMgmtUtil.getNewUniqueOperationId();
            // The folder for 0 and the current id is copied into the folder for 1 and a new id.
            // The destination is always created, but the id switches only when the source folder
            // exists.
            String srcFilePath = UserPhotoMgmtUtil.getPhotoFolderPath(0, uniqueOperationId);
            String destFilePath = UserPhotoMgmtUtil.getPhotoFolderPath(1, newUniqueOperationId);
            File srcFile = new File(srcFilePath);
            File destFile = new File(destFilePath);
            destFile.mkdirs();
            if (srcFile.exists()) {
                FileUtils.copyDirectory(srcFile, destFile, false);
                uniqueOperationId = newUniqueOperationId;
            }
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            FcAttributes fcAttribute = fcAttributesList.get(0);
            // Values are looked up by attribute name, and "exchangePhoto" uses the thumbnailPhoto
            // list instead.
            ArrayList adValueList = (ArrayList) valuesList.get(photoAttribute);
            if (photoAttribute.equalsIgnoreCase("exchangePhoto")) {
                adValueList = (ArrayList) valuesList.get("thumbnailPhoto");
            }
            String adValue = "";
            String filePath = "";
            FcLayoutField adField = fcLayoutField.clone();

            if (adValueList != null) {
                // The first value is cut at "webapps" and re-rooted under the server.home system
                // property. For example, with server.home D:\srv, the value X:\old\webapps\p\a.jpg
                // becomes D:\srv\webapps\p\a.jpg. A value without "webapps" makes substring throw,
                // which the outer catch handles. A missing file is created empty so its canonical
                // path can be taken.
                String serverHome = System.getProperty("server.home");
                adValue = (String) adValueList.get(0);
                adValue = serverHome + "\\" + adValue.substring(adValue.indexOf("webapps"));
                File adPhotoFile = new File(adValue);
                if (!adPhotoFile.exists()) {
                    adPhotoFile.createNewFile();
                }
                filePath = adPhotoFile.getCanonicalPath();
            }
            ((FcPhotoFileUpload) adField.getIComponent()).setValue(filePath, newUniqueOperationId, photoAttribute, false, true);
            adDataContainer.put(adField.getFieldId(), adField);

            // Only when showADValue is set and this field is empty in the modification sense is
            // the directory photo cached into this component's folder and made its value. The
            // current remove flag is kept.
            if (showADValue && hasEmptyValue(true)) {
                File adPhotoFile = new File(filePath);
                if (adPhotoFile.exists()) {
                    File cachedFile = cachePhotoFile(adPhotoFile);
                    setValue(cachedFile.getCanonicalPath(), newUniqueOperationId, photoAttribute, isRemovePhoto, true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnString = "";
        try {
            if (photoFilePath.equals("")) {
                returnString = "-";
            } else if (isFileAsInput) {
                File photoFile = new File(photoFilePath);
                if (photoFile.exists()) {
                    returnString = UserPhotoMgmtUtil.getHtmlTagForFile(UserPhotoMgmtUtil.cachePhotoFileForAudit(photoFile));
                } else {
                    returnString = rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
                }
            } else {
                returnString = photoFilePath;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnString;
    }

    public boolean isLocallyCachedFile(String path) {
        // The test is only a substring check on the path, with no file system access.
        return path.indexOf("layoutCachedPhotos") != -1;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        try {
            FcPhotoFileUpload iComponent = (FcPhotoFileUpload) userDataField.getIComponent();
            String ADPhotoFilePath = iComponent.getPhotoFilePath();
            isFileAsInput = isLocallyCachedFile(ADPhotoFilePath);
            isRemovePhoto = iComponent.getIsRemovePhoto();
            photoAttribute = iComponent.getPhotoAttribute();
            if (isFileAsInput) {
                if (!ADPhotoFilePath.equals("")) {
                    File ADPhotoFile = new File(ADPhotoFilePath);
                    if (ADPhotoFile.exists() && photoFilePath.compareTo(ADPhotoFilePath) != 0) {
                        uniqueOperationId = UserPhotoMgmtUtil.getNewUniqueOperationId();
                        File cachedFile = cachePhotoFile(ADPhotoFile);
                        photoFilePath = cachedFile.getCanonicalPath();
                    } else {
                        photoFilePath = ADPhotoFilePath;
                    }
                }
            } else {
                photoFilePath = ADPhotoFilePath;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null strings become "". No files are copied and no id check is made, so the caller supplies
     * a consistent id and path.
     */
    public void setValue(String photoFilePath, String uniqueOperationId, String photoAttribute, boolean isRemovePhoto, boolean isFileAsInput) {
        this.isFileAsInput = isFileAsInput;
        this.photoFilePath = photoFilePath != null ? photoFilePath : "";
        this.uniqueOperationId = uniqueOperationId != null ? uniqueOperationId : "";
        this.photoAttribute = photoAttribute != null ? photoAttribute : "";
        this.isRemovePhoto = isRemovePhoto;
    }
}
