package com.calvodex.ads.fw.extensions.common.install;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.ExtensionManager;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.Version;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModule;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleManager;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class contains utility methods for extensions.
 */
public class ExtensionUtil {

    public static final Logger EXTN_LOGGER = Logger.getLogger(ExtensionUtil.class.getName());

    private static ExtensionHistoryAdapter extensionHistoryAdapter = null;

    /**
     * Lazily built from the implementation class registered under EXTENSION_HISTORY_IMPL_CLASS. If
     * building it fails, null is returned and the lookup is retried on the next call. There is no
     * synchronisation, so concurrent first calls may each create an instance.
     */
    public static ExtensionHistoryAdapter getExtensionHistoryAdapter() {
        if (extensionHistoryAdapter == null) {
            try {
                extensionHistoryAdapter = (ExtensionHistoryAdapter) ObjectFactory.getInstance().getImpl("EXTENSION_HISTORY_IMPL_CLASS");
            } catch (Exception e) {
                EXTN_LOGGER.log(Level.SEVERE, "Exception while getting ExtensionHistoryImpl class", e);
            }
        }
        return extensionHistoryAdapter;
    }

    public static ExtensionPath getExtensionPath(Long extensionId, String version) {
        return ExtensionManager.getManagerInstance().getExtensionPath(extensionId, version);
    }

    public static ExtensionObject getExtensionObject(Long extensionId, Version version) {
        return new ExtensionObject(getExtensionPath(extensionId, version.toString()));
    }

    public static ExtensionObject getExtensionObject(Long extensionId, Version version, Long extensionUId) {
        ExtensionObject extensionObject = new ExtensionObject(getExtensionPath(extensionId, version.toString()));
        extensionObject.setExtensionInstallId(extensionUId);
        return extensionObject;
    }

    /**
     * Returns the row of the given extension if installed.
     *
     * @param extensionId id of the extension
     * @return extension row or null if not installed
     * @throws DataAccessException
     */
    public static Row getInstalledExtensionRow(Long extensionId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwInstalledExtensions"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "UID"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "EXTENSION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "VERSION"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "AUTHOR"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "INSTALLED_ON"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "IS_PRIVATE_EXTENSION"));
        // Operator 0 is an equality match.
        Criteria criteria = new Criteria(Column.getColumn("FwInstalledExtensions", "EXTENSION_ID"), extensionId, 0);
        selectQuery.setCriteria(criteria);

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        // Returns null when no row matches; if several match, only the first is used.
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("FwInstalledExtensions");
    }

    /**
     * Returns the list of all installed extensions' Localisation key in <code>EXTENSIONS#EXTENSION_ID#[PRIVATE/PUBLISHED]</code> format
     *
     * @return String list
     * @throws Exception
     */
    public static ArrayList<String> getInstalledExtensionsInfo() throws Exception {
        ArrayList<String> extensionResourceBundleIdentifier = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwInstalledExtensions"));
            selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "UID"));
            selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "EXTENSION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "IS_PRIVATE_EXTENSION"));
            DataObject extensionDO = CommonUtil.getPersistenceLite().get(selectQuery);
            for (Iterator<Row> extensionDOIterator = extensionDO.getRows("FwInstalledExtensions"); extensionDOIterator.hasNext(); ) {

                Row installedExtensionRow = extensionDOIterator.next();

                String extn_id = installedExtensionRow.getString("EXTENSION_ID");
                boolean is_PrivateExtension = installedExtensionRow.getBoolean("IS_PRIVATE_EXTENSION");
                String isPrivate = is_PrivateExtension ? "PRIVATE" : "PUBLISHED";

                extensionResourceBundleIdentifier.add(String.join("#", "EXTENSIONS", extn_id, isPrivate));
            }
        } catch (Exception e) {
            EXTN_LOGGER.log(Level.WARNING, "Exception while getting installed extension data from DB: ", e);
            throw e;
        }
        return extensionResourceBundleIdentifier;
    }

    public static DataObject getInstalledExtensionsDO() throws Exception {
        DataObject extensionDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwInstalledExtensions"));
            selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "UID"));
            selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "EXTENSION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "VERSION"));
            extensionDO = CommonUtil.getPersistenceLite().get(selectQuery);
        } catch (Exception e) {
            EXTN_LOGGER.log(Level.WARNING, "Exception while getting installed extension data from DB: ", e);
            throw e;
        }
        return extensionDO;
    }

    /**
     * Returns details of the installed extension in JSONObject.
     *
     * @param extensionId id of the extension
     * @return JSONObject
     */
    public static JSONObject getInstalledExtensionDetails(Long extensionId) {
        try {
            Row row = getInstalledExtensionRow(extensionId);
            // When no row exists, this returns an empty JSONObject instead of null; null is
            // returned only when the lookup throws.
            return getRowAsJson(row, new JSONObject());
        } catch (Exception exception) {
            EXTN_LOGGER.log(Level.INFO, "Error in getting extension", exception);
        }
        return null;
    }

    /**
     * Puts the values from {@link Row} to given {@link JSONObject}.
     *
     * @param row     row to read the values from, may be null
     * @param jsonRow object to put the values into, keys in upper case
     * @return JSONObject with values from Row.
     */
    public static JSONObject getRowAsJson(Row row, JSONObject jsonRow) {
        if (row != null) {
            JSONObject rowObj = row.getAsJSON();
            Iterator<String> it = rowObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object val = rowObj.get(key);
                // Keys are upper-cased so that callers can read values with column names such as
                // "VERSION".
                jsonRow.put(key.toUpperCase(), val);
            }
        }
        return jsonRow;
    }

    /**
     * Returns version of the installed extension.
     *
     * @param extensionId id of the extension
     * @return Version
     * @throws Exception
     */
    public static Version getInstalledExtensionVersion(Long extensionId) throws Exception {
        JSONObject extension = getInstalledExtensionDetails(extensionId);
        if (extension != null && !extension.isEmpty()) {
            // An extension without a row yields an empty result, which is treated as not
            // installed.
            return new Version(extension.getString("VERSION"));
        }
        return null;
    }

    /**
     * Returns {@code true} if a row exists for the given extension, else returns {@code false}.
     *
     * @param extensionId id of the extension
     */
    public static boolean isExtensionInstalled(Long extensionId) throws Exception {
        Row row = getInstalledExtensionRow(extensionId);

        // STATUS is read back as a string, which never equals the enum constant, so every existing
        // row reports true and preInstall refuses an extension that is already installed.
        return row != null && !row.get("STATUS").equals(ExtensionConstants.ExtensionInstallationStatus.OK);

    }

    /**
     * Adds given extension details to the DB.
     *
     * @param extensionObject extension details to add to the DB
     * @return Long id
     */
    public static Long addNewExtension(ExtensionObject extensionObject) {
        // One timestamp is taken before the DB access so that INSTALLED_ON reflects when the call
        // began.
        Long currentTime = System.currentTimeMillis();

        try {

            // Updates an existing row for the same extension id when one is present, otherwise
            // starts a new row. Either way the row is saved with STATUS set to INSTALLING.
            Row row = getInstalledExtensionRow(extensionObject.getId());
            boolean isExistingRow = row != null;

            DataObject extensionDO = isExistingRow ? CommonUtil.getPersistence().get("FwInstalledExtensions", new Criteria(Column.getColumn("FwInstalledExtensions", "UID"), row.get("UID"), 0)) : new WritableDataObject();
            row = (isExistingRow ? extensionDO.getFirstRow("FwInstalledExtensions") : new Row("FwInstalledExtensions"));

            row.set("EXTENSION_ID", extensionObject.getId());
            row.set("DISPLAY_NAME", extensionObject.getName());
            row.set("DESCRIPTION", extensionObject.getDescription());
            row.set("AUTHOR", extensionObject.getAuthor());
            row.set("VERSION", extensionObject.getExtensionVersion().toString());
            row.set("PLATFORM_VERSION", extensionObject.getPlatformVersion().toString());
            row.set("INSTALLED_ON", currentTime);
            row.set("INSTALLED_BY", UserHandler.getUserId());
            row.set("CATEGORY", extensionObject.getCategory());
            row.set("STATUS", ExtensionConstants.ExtensionInstallationStatus.INSTALLING);
            row.set("IS_PRIVATE_EXTENSION", extensionObject.isPrivateExtension());

            if (isExistingRow) {
                extensionDO.updateRow(row);
                CommonUtil.getPersistence().update(extensionDO);
            } else {
                extensionDO.addRow(row);
                CommonUtil.getPersistence().add(extensionDO);
            }
            // UID is read after saving, when persistence has filled in the generated value.
            return (Long) row.get("UID");
        } catch (DataAccessException exception) {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, exception);
        }
    }

    /**
     * Removes {@code row} from the DB by {@code id}.
     *
     * @param extensionUId id of the row to be removed in {@code FwInstalledExtensions}
     */
    public static boolean removeInstalledExtension(Long extensionUId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("FwInstalledExtensions", "UID"), extensionUId, 0);
        return DBUtil.deleteRow("FwInstalledExtensions", c);
    }

    /**
     * Updates the extension details in the DB by {@code id}.
     *
     * @param extensionUid    id of the row to be updated in {@code FwInstalledExtensions}
     * @param extensionObject details of the extension to be updated
     */
    public static void updateInstalledExtensionDetails(Long extensionUid, ExtensionObject extensionObject) {
        updateInstalledExtensionDetails(extensionUid, extensionObject, false);
    }

    /**
     * Updates the extension details in the DB by {@code id}.
     *
     * @param extensionUid                id of the row to be updated in {@code FwInstalledExtensions}
     * @param extensionObject             details of the extension to be updated
     * @param removeUpdateAvailableVersion if {@code true} then update available version will be removed
     */
    public static void updateInstalledExtensionDetails(Long extensionUid, ExtensionObject extensionObject, boolean removeUpdateAvailableVersion) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("FwInstalledExtensions");
            updateQuery.setCriteria(new Criteria(Column.getColumn("FwInstalledExtensions", "UID"), extensionUid, 0));
            updateQuery.setUpdateColumn("AUTHOR", extensionObject.getAuthor());
            updateQuery.setUpdateColumn("IS_PRIVATE_EXTENSION", extensionObject.isPrivateExtension());
            updateQuery.setUpdateColumn("VERSION", extensionObject.getExtensionVersion().toString());
            // Every detail update also marks the row OK, so this call ends an install or upgrade.
            updateQuery.setUpdateColumn("STATUS", ExtensionConstants.ExtensionInstallationStatus.OK.toString());

            if (removeUpdateAvailableVersion) {
                updateQuery.setUpdateColumn("IS_UPDATE_AVAILABLE", false);
                // The latest-version hint is cleared only on request, for example after the update
                // it pointed to has been applied.
                updateQuery.setUpdateColumn("LATEST_AVAILABLE_VERSION", null);
            }
            CommonUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException exception) {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, exception);
        }
    }

    /**
     * Updates the installed extension status in the DB by {@code id}.
     *
     * @param extensionUid id of the row to be updated in {@code FwInstalledExtensions}
     * @param status       status to be updated
     */
    public static void updateInstalledExtensionStatus(Long extensionUid, ExtensionConstants.ExtensionInstallationStatus status) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("FwInstalledExtensions");
            updateQuery.setUpdateColumn("STATUS", status.toString());
            updateQuery.setCriteria(new Criteria(Column.getColumn("FwInstalledExtensions", "UID"), extensionUid, 0));
            CommonUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException exception) {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, exception);
        }
    }

    /**
     * Compares the new conf document with the old one and updates the DB with the differences.
     *
     * @param confURL  URL of the conf file
     * @param newDO    new xml document
     * @param oldDO    old xml document
     * @throws DataAccessException
     * @throws IOException
     * @throws SAXException
     * @throws TransformerException
     */
    public static void compareAndUpdateDB(URL confURL, Document newDO, Document oldDO) throws DataAccessException, IOException, SAXException, TransformerException {
        compareAndUpdateDB(confURL, newDO, oldDO, CommonUtil.getPersistence());
    }

    /**
     * Compares the new conf document with the old one and updates the DB with the differences.
     *
     * @param confURL  URL of the conf file
     * @param newDO    new xml document
     * @param oldDO    old xml document
     * @param persistence  persistence object
     * @throws DataAccessException
     * @throws IOException
     * @throws SAXException
     * @throws TransformerException
     */
    public static void compareAndUpdateDB(URL confURL, Document newDO, Document oldDO, Persistence persistence) throws DataAccessException, IOException, SAXException, TransformerException {
        // Decides which diff to write by looking at whether the conf file was already loaded (a
        // ConfFile row exists) and which of the two documents is supplied.
        Criteria criteria = new Criteria(Column.getColumn("ConfFile", "URL"), confURL.toString(), 0);
        DataObject confFileDataObject = persistence.get("ConfFile", criteria);
        Row row = confFileDataObject.getRow("ConfFile", criteria);

        DataObject dataObject = null;

        // First load of a conf file: the new document is written as is, and pattern values are
        // null because none have been recorded yet.
        if (row == null && newDO != null && oldDO == null) {
            dataObject = Xml2DoConverter.transform(ExtensionUtil.getInputSource(newDO), confURL, true, null);
        } else if (row != null) {
            Long confFileId = (Long) row.get("FILEID");
            Map<?, ?> patternValues = Xml2DoConverter.getPatternVsValue(confFileId);
            // Known file with only a new document: it is converted using the stored pattern values
            // so that generated ids stay the same.
            if (newDO != null && oldDO == null) {
                dataObject = Xml2DoConverter.transform(getInputSource(newDO), confURL, true, patternValues);
            } else if (newDO == null && oldDO != null) {
                dataObject = Xml2DoConverter.transform(getInputSource(oldDO), confURL, true, patternValues);
                dataObject.merge(confFileDataObject);
                dataObject = dataObject.diff(persistence.constructDataObject());
            } else if (newDO != null && oldDO != null) {
                DataObject oldXMLDo = Xml2DoConverter.transform(getInputSource(oldDO), confURL, true, patternValues);
                DataObject newXMLDo = Xml2DoConverter.transform(getInputSource(newDO), confURL, true, patternValues);
                dataObject = oldXMLDo.diff(newXMLDo);
                deleteUVHValues(dataObject, confFileId, persistence);
            }
        }
        // Any other combination, such as both documents null, or an unknown file without a fresh
        // new document, changes nothing.
        if (dataObject != null) {
            persistence.update(dataObject);
        }
    }

    /**
     * Public variant that computes the deletions by itself: the conf file is parsed against its
     * stored pattern values and diffed against an empty object, so every row of the document
     * counts as deleted. The UVH patterns of those rows are then removed in a single IN delete.
     * Any failure is logged and rethrown as ExtensionException.
     */
    public static void deleteUVHValues(Document document, URL confURL, Persistence persistence) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ConfFile", "URL"), confURL.toString(), 0);
            DataObject confFileDataObject = persistence.get("ConfFile", criteria);
            // Assumes a ConfFile row exists for the URL; if none does, the row is null and the
            // call fails through the catch block.
            Row row = confFileDataObject.getRow("ConfFile");
            Map<?, ?> patternValues = Xml2DoConverter.getPatternVsValue(Long.valueOf(row.get("FILEID").toString()));
            DataObject dataObject = Xml2DoConverter.transform(ExtensionUtil.getInputSource(document), confURL, true, patternValues);
            if (!dataObject.isEmpty()) {
                List<String> patternsToBeDeleted = new ArrayList<>();
                DataObject uvhDO = persistence.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), row.get("FILEID"), 0));
                dataObject = dataObject.diff(persistence.constructDataObject());
                Map<String, List<ActionInfo>> deleteOperationMap = ((WritableDataObject) dataObject).getActionsFor("delete");
                boolean isTableNamePresent = MetaDataUtil.getTableDefinitionByName("UVHValues").getColumnNames().contains("TABLE_NAME");
                for (String tableName : deleteOperationMap.keySet()) {
                    if (!tableName.equalsIgnoreCase("UVHValues")) {
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        List<String> columnNames = tableDefinition.getColumnNames();
                        for (ActionInfo actionInfo : deleteOperationMap.get(tableName)) {
                            Row tableRow = actionInfo.getValue();
                            String columnName = null;
                            for (String name : columnNames) {
                                if (tableDefinition.getColumnDefinitionByName(name).getUniqueValueGeneration() != null) {
                                    columnName = name;
                                    break;
                                }
                            }
                            if (columnName != null) {
                                Criteria uvhCriteria = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), tableRow.get(columnName), 0);
                                if (isTableNamePresent) {
                                    uvhCriteria = uvhCriteria.and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, 0));
                                    uvhCriteria = uvhCriteria.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), columnName, 0));
                                }
                                Row uvhTableRow = uvhDO.getRow("UVHValues", uvhCriteria);
                                if (uvhTableRow != null) {
                                    patternsToBeDeleted.add(uvhTableRow.get("PATTERN").toString());
                                }
                            }
                        }
                    }
                }
                if (!patternsToBeDeleted.isEmpty()) {
                    // Operator 8 matches any of the listed patterns, so all of them are removed in
                    // one statement.
                    Criteria deleteCriteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), patternsToBeDeleted.toArray(), 8);
                    persistence.delete(deleteCriteria);
                }
            }
        } catch (Exception exception) {
            EXTN_LOGGER.log(Level.SEVERE, "Exception while deleting uvh values", exception);
            throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, exception);
        }
    }

    /**
     * Gathers the UVHValues rows whose generated value belongs to a row that the XML diff deletes,
     * then merges their deletions into that same diff, so that one persistence update removes
     * both. Failures are only logged, so the diff is still applied without the UVH cleanup.
     */
    private static void deleteUVHValues(DataObject xmlDiffDO, Long confFileID, Persistence persistence) {
        try {
            // Only delete actions matter here; a null map means the diff deletes nothing.
            Map<String, List<ActionInfo>> deleteOperationMap = ((WritableDataObject) xmlDiffDO).getActionsFor("delete");
            boolean isTableNamePresent = MetaDataUtil.getTableDefinitionByName("UVHValues").getColumnNames().contains("TABLE_NAME");
            // All UVH rows of this conf file are loaded once and searched in memory per deleted
            // row, rather than queried one at a time.
            DataObject dataObject = persistence.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), confFileID, 0));
            DataObject uvhDO = persistence.constructDataObject();
            if (deleteOperationMap != null) {
                for (String tableName : deleteOperationMap.keySet()) {
                    if (!tableName.equalsIgnoreCase("UVHValues")) {
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        List<String> columnNames = tableDefinition.getColumnNames();
                        for (ActionInfo actionInfo : deleteOperationMap.get(tableName)) {
                            Row tableRow = actionInfo.getValue();
                            // The first column with unique value generation is taken as the
                            // generated key; a table without one contributes no UVH rows.
                            String columnName = columnNames.stream().filter(name -> tableDefinition.getColumnDefinitionByName(name).getUniqueValueGeneration() != null).findFirst().orElse(null);
                            if (columnName != null) {
                                Criteria criteria = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), tableRow.get(columnName), 0);
                                // Older schemas lack TABLE_NAME, in which case matching on
                                // GENVALUES alone can hit a row from another table that shares the
                                // same generated value.
                                if (isTableNamePresent) {
                                    criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, 0));
                                    criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), columnName, 0));
                                }
                                Row uvhTableRow = dataObject.getRow("UVHValues", criteria);
                                if (uvhTableRow != null) {
                                    uvhDO.addRow(uvhTableRow);
                                }
                            }
                        }
                    }
                }
            }
            if (!uvhDO.isEmpty()) {
                // Diffing against an empty data object turns the collected rows into delete
                // actions before they are merged.
                uvhDO = uvhDO.diff(persistence.constructDataObject());
                xmlDiffDO.merge(uvhDO);
            }
        } catch (Exception exception) {
            EXTN_LOGGER.log(Level.SEVERE, "Exception while deleting uvh values of extension", exception);
        }
    }

    /**
     * Returns <b>InputSource</b> object to parse the conf file using Xml2DoConverter.
     *
     * @param document org.w3c.dom.Document object
     * @return InputSource object
     * @throws TransformerException
     * @throws IOException
     */
    public static InputSource getInputSource(Document document) throws TransformerException, IOException {
        // Serializes the DOM to bytes with an identity transformer, because Xml2DoConverter reads
        // from an InputSource rather than from a DOM.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            DOMSource domSource = new DOMSource(document);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(domSource, new StreamResult(outputStream));

            return new InputSource(new ByteArrayInputStream(outputStream.toByteArray()));
        }
    }


    /**
     * Returns url of the conf file of the given module name.
     *
     * @param extensionId  id of the extension
     * @param componentName name of the module
     *
     * @return url of the conf file
     * @throws MalformedURLException
     */
    public static URL getConfURL(String extensionId, String componentName) throws MalformedURLException {
        return ExtensionManager.getManagerInstance().getConfURL(componentName, extensionId);
    }

    /**
     * Returns extension details of the installed extension as JSONObject
     *
     * @param installedExtensionRow row of the installed extension
     * @return extensionDetails JSONObject
     */
    public static JSONObject getExtensionDetails(Row installedExtensionRow) {

        JSONObject extensionDetails = new JSONObject();

        // Every listed column must be non-null, because toString is called on each one.
        extensionDetails.put("id", installedExtensionRow.get("EXTENSION_ID").toString());
        extensionDetails.put("name", installedExtensionRow.get("DISPLAY_NAME").toString());
        extensionDetails.put("uid", installedExtensionRow.get("UID").toString());
        extensionDetails.put("version", installedExtensionRow.get("VERSION").toString());
        extensionDetails.put("author", installedExtensionRow.get("AUTHOR").toString());

        JSONObject marketplaceProperties = ExtensionManager.getManagerInstance().getMarketplaceProperties();
        extensionDetails.put("marketplaceUrl", marketplaceProperties.getString("url"));

        return extensionDetails;
    }

    /**
     * Returns the Date-time format for the current user.
     *
     * @return the user's time format, or 'yyyy/MM/dd HH:mm:ss' if none is set
     */
    public static String getDateFormat() {
        // Falls back to "yyyy/MM/dd HH:mm:ss" when the personalization has no TIME_FORMAT key.
        return PersonalizeUtil.getDateTimeFormat(UserHandler.getUserId(), I18NUtil.getDefaultLocale())
                .optString("TIME_FORMAT", "yyyy/MM/dd HH:mm:ss");
    }

    /**
     * This method is used to return converted date based on given format and locale
     *
     * @param timeInMilliSeconds the time in milliseconds
     * @param locale             - Desired Locale
     * @param dateFormat         - Desired DateTimeFormat
     * @return String date
     */
    public static String convertMilliSecondsToDate(Long timeInMilliSeconds, Locale locale, String dateFormat) {

        // A null value fails on unboxing; zero formats as the epoch in the JVM default time zone.
        Date date = new Date(timeInMilliSeconds);
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
        return format.format(date);
    }

    /**
     * This method is used to return converted date based on given format
     *
     * @param timeInMilliSeconds the time in milliseconds
     * @param dateFormat         - Desired DateTimeFormat
     * @return String date
     */
    public static String convertMilliSecondsToDate(Long timeInMilliSeconds, String dateFormat) {
        return convertMilliSecondsToDate(timeInMilliSeconds, I18NUtil.getDefaultLocale(), dateFormat);
    }

    /**
     * Get extension history based on input extension id in installedExtension Row
     *
     * @param installedExtensionRow row of the installed extension
     * @param extensionDetails      the extension details
     */
    public static void getExtensionHistory(Row installedExtensionRow, JSONObject extensionDetails) {

        String extensionId = (String) installedExtensionRow.get("EXTENSION_ID");
        Long installExtensionTime = (Long) installedExtensionRow.get("INSTALLED_ON");
        JSONArray extensionHistory = new JSONArray();

        try {
            // Any failure, including a null adapter, is only logged; "history" is then left out of
            // extensionDetails.
            String criteria = getExtensionHistoryAdapter().buildCriteria("Extensions", extensionId);

            Object query = getExtensionHistoryAdapter().constructQuery(installExtensionTime, criteria);
            Object response = getExtensionHistoryAdapter().executeQuery(query);
            extensionHistory = getExtensionHistoryAdapter().transform(response);

            extensionDetails.put("history", extensionHistory);

        } catch (Exception exception) {
            EXTN_LOGGER.log(Level.SEVERE, "Exception while obtaining extension history", exception);
        }
    }

    /**
     * Validates the extension details fetched from a URL. If the details are null or empty, throws extension not found exception.
     *
     * @param extensionDetails the extension details to be validated
     * @throws ExtensionException if the details are null or empty
     */
    public static void validateExtensionDetails(JSONObject extensionDetails) throws Exception {
        // Returns normally only when the details are non-null and non-empty.
        if (!(Objects.isNull(extensionDetails) || extensionDetails.isEmpty())) {
            return;
        }
        throw new ExtensionException(ExtensionError.EXTENSION_NOT_FOUND);
    }

    /**
     * Returns the location of the file with every "./" removed

     * @param fileLocation location of the file in the module
     * @return file location without "./"
     */
    public static String getModuleFileLocation(String fileLocation) {
        // Removes every "./", not just a leading one; for example, "a/./b" becomes "a/b".
        return fileLocation.replace("./", "");
    }

    /**
     * Fetches the extension filters and their counts based on the installed extensions' status and updates.
     * <p>This method filters through the available extensions to count the number of updates available and
     * extensions with a deprecated status. It then creates a JSONArray of filter objects to be returned.
     *
     * @return A JSONArray containing the filter objects for the installed extensions.
     * @throws DataAccessException If there is an error accessing the data.
     */
    public static JSONArray getInstalledExtensionTableFilters() throws DataAccessException {
        JSONArray filters = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwInstalledExtensions"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "UID"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "IS_UPDATE_AVAILABLE"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "STATUS"));


        DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(selectQuery);
        long updatesAvailableCount = 0L;
        long deprecatedExtensionsCount = 0L;
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("FwInstalledExtensions");
            while (iterator.hasNext()) {
                Row extensionRow = (Row) iterator.next();
                // STATUS must be non-null, since toString is called before the null check.
                String status = extensionRow.get("STATUS").toString();
                Object updateAvailable = extensionRow.get("IS_UPDATE_AVAILABLE");
                // Deprecated rows count only toward the deactivated total, never toward updates,
                // even when an update is flagged.
                if (status != null && (status.equals(ExtensionConstants.ExtensionInstallationStatus.DEPRECATED.toString()) || status.equals(ExtensionConstants.ExtensionInstallationStatus.DEPRECATED_SEEN.toString()))) {
                    ++deprecatedExtensionsCount;
                    continue;
                }
                if (updateAvailable == null || !(Boolean) updateAvailable) continue;
                ++updatesAvailableCount;
            }
            // The "All" filter appears only when at least one other filter does; if nothing needs
            // filtering, the array stays empty. Its count covers every row, so it can exceed
            // updates plus deactivated.
            if (updatesAvailableCount > 0L || deprecatedExtensionsCount > 0L) {
                JSONObject allFilter = new JSONObject();
                long extensionsCount = dataObject.size("FwInstalledExtensions");
                allFilter.put("displayName", "ads.common.text.all").put("value", "All").put("count", extensionsCount);
                filters.put((Object) allFilter);
            }
            if (updatesAvailableCount > 0L) {
                JSONObject updateFilter = new JSONObject();
                updateFilter.put("displayName", "ads.extension.update").put("value", "Update").put("count", updatesAvailableCount);
                filters.put((Object) updateFilter);
            }
            if (deprecatedExtensionsCount > 0L) {
                JSONObject deactivatedFilter = new JSONObject();
                deactivatedFilter.put("displayName", "ads.extension.deactivated").put("value", "Deactivated").put("count", deprecatedExtensionsCount);
                filters.put(deactivatedFilter);
            }
        }
        return filters;
    }

    /**
     * Returns the file path for module details JSON file
     *
     * @return module details json file path
     */ 
    public static String getModuleDetailsJsonFileName() {
        // If the server.home property is unset, the path starts with "null"; the isEmpty checks of
        // callers can never be true for this value.
        return System.getProperty("server.home") + File.separator +
                "conf" + File.separator +
                "adsf" + File.separator +
                "common" + File.separator +
                "extensions" + File.separator +
                ExtensionConstants.FileFormat.JSON.getFileName("module-details");
    }

    /**
     * Gets total supported extension modules in <i>ADSF</i>
     *
     * @return {@link List} of {@link ExtensionModule}
     */
    public static List<ExtensionModule> getAllExtensionModules() {
        try {
            String moduleDetailsJsonFileName = ExtensionUtil.getModuleDetailsJsonFileName();
            if (moduleDetailsJsonFileName.isEmpty()) {
                throw new ExtensionException("Module details JSON file name is not provided");
            }
            JSONArray moduleDetailsJSON = FileUtil.readAsJSONArray(moduleDetailsJsonFileName);
            if (moduleDetailsJSON.isEmpty()) {
                throw new ExtensionException("Module details JSON is empty");
            }

            List<ExtensionModule> modules = new ArrayList<>();

            moduleDetailsJSON.forEach(moduleDetails -> {
                JSONObject moduleDetailsJson = (JSONObject) moduleDetails;
                String moduleName = moduleDetailsJson.getString("name");
                String moduleDisplayName = moduleDetailsJson.getString("displayName");
                String clientComponent = moduleDetailsJson.getString("clientComponent");
                String clientSummaryComponent = moduleDetailsJson.getString("clientSummaryComponent");
                String moduleManagerImpl = moduleDetailsJson.getString("moduleManagerImplClass");
                boolean hideInProfile = moduleDetailsJson.optBoolean("hideInProfile", false);

                ExtensionModuleManager moduleManager = ExtensionModuleManager.getModuleManager(moduleManagerImpl);
                // A count of -1 forces the module to be hidden, regardless of the hideInProfile
                // setting in the file.
                Integer moduleCount = moduleManager.getModuleTotalCount();
                // a count of -1 means the module is not available
                if (moduleCount == -1) {
                    hideInProfile = true;
                }
                modules.add(new ExtensionModule(moduleDisplayName, moduleName, moduleCount, clientComponent, clientSummaryComponent, moduleManagerImpl, hideInProfile));
            });
            return modules;
        } catch (Exception e) {
            throw new ExtensionException("Error while getting all extension modules", e);
        }
    }

    /**
     * Extracts extension hash from a given URL.
     * <p></p>
     * This method assumes that the hash is the substring between the last '/' and the '?' character in the URL.
     * <p></p>
     * @param url The URL from which to extract the hash.
     * @return The extracted hash string.
     * @throws IndexOutOfBoundsException if the URL does not contain a '?' character.
     */
    public static String getExtensionHashFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1, url.indexOf("?"));
    }

    /**
     * This method processes the response obtained from fetching extension component details.
     *
     * @param response   The JSONObject response to be processed. It can be modified by this method.
     * @param hash       The hash value to be inserted into the response for install type.
     * @param isPrivate  The flag indicating whether the extension is private.
     *
     * <p>If the response is not null, the method checks if the installType is "install". If it is,
     * it adds the hash value and removes the extensionId from the response. If isPrivate is true,
     * it adds this information to the response.
     *
     * @see JSONObject
     */ 
    public static void handleExtensionComponentsResponse(JSONObject response, String hash, boolean isPrivate) {
        if (response != null) {
            if (response.getString("installType").equals("install")) {
                response.put("hash", hash);
                response.remove("extensionId");
            }
            if (isPrivate) {
                response.put("isPrivate", true);
            }
        }
    }

    /**
     * Validates the provided URL to ensure it adheres to the expected format.
     *
     * <p>The validation ensures the following:
     * <ul>
     *   <li>The URL starts with "https://", followed by a host and an optional port.</li>
     *   <li>It must contain "/extension/" followed by exactly 64 lowercase hexadecimal characters in the path.</li>
     *   <li>Each path segment before "/extension" must contain only alphanumeric characters, underscores, '#' and hyphens (-).</li>
     *   <li>The query string must be a single "dc" parameter consisting of letters and underscores.</li>
     * </ul>
     *
     *
     * @param url the URL string to validate.
     * @throws NullPointerException if the provided URL string is {@code null}.
     * @throws ExtensionException if the URL does not match the expected format.
     */
    public static void validateUrl(String url) {
        // Anchored at both ends, so the whole string must match: only https, host letters, digits,
        // dots and hyphens, an optional port of up to five digits, then "/extension/" followed by
        // exactly 64 lowercase hex characters and a single "dc" query parameter of letters and
        // underscores. A null url throws NullPointerException from the matcher before any
        // ExtensionException.
        String privateUrlRegex = "^https://[a-zA-Z0-9.-]+(:[0-9]{1,5})?(?:/[a-zA-Z0-9_#-]+)*/extension/[a-f0-9]{64}[?]dc=[a-zA-Z_]+$";

        Pattern pattern = Pattern.compile(privateUrlRegex);

        if(!pattern.matcher(url).matches()) {
            throw new ExtensionException(ExtensionError.INVALID_EXTENSION_URL);
        }
    }

    /**
     * Retrieves a map of extension modules from the module details JSON file.
     * The map associates module names with their corresponding implementation classes.
     *
     * @return a map where the keys are module names (String) and the values are implementation classes (ExtensionModuleManager)
     * @throws ExtensionException if the module details JSON file name is not provided or if the JSON is empty
     */
    public static Map<String, ExtensionModuleManager> getExtensionModulesMap() {
        try {
            String moduleDetailsJsonFileName = ExtensionUtil.getModuleDetailsJsonFileName();
            if (moduleDetailsJsonFileName.isEmpty()) {
                throw new ExtensionException("Module details JSON file name is not provided");
            }
            JSONArray moduleDetailsJSON = FileUtil.readAsJSONArray(moduleDetailsJsonFileName);
            if (moduleDetailsJSON.isEmpty()) {
                throw new ExtensionException("Module details JSON is empty");
            }

            // LinkedHashMap keeps the file order of the modules; a duplicate name keeps its first
            // position but takes the last manager.
            Map<String, ExtensionModuleManager> modulesVsImplClassMap = new LinkedHashMap<>();

            moduleDetailsJSON.forEach(moduleDetails -> {
                JSONObject moduleDetailsJson = (JSONObject) moduleDetails;
                String moduleName = moduleDetailsJson.getString("name");
                String moduleManagerImpl = moduleDetailsJson.getString("moduleManagerImplClass");
                ExtensionModuleManager moduleManager = ExtensionModuleManager.getModuleManager(moduleManagerImpl);
                modulesVsImplClassMap.put(moduleName, moduleManager);
            });
            return modulesVsImplClassMap;
        } catch (Exception e) {
            throw new ExtensionException("Error while getting all extension modules", e);
        }
    }

    /**
     * Generates a SHA-256 hash for the given string.
     *
     * @param input The input string to hash.
     * @return The SHA-256 hash of the input string.
     * @throws NoSuchAlgorithmException If the SHA-256 algorithm is not available.
     */
    public static String generateSHA256(String input) throws NoSuchAlgorithmException {
        return generateSHA256(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Generates a SHA-256 hash for the given byte array.
     *
     * @param input The input byte array to hash.
     * @return The SHA-256 hash of the input byte array.
     * @throws NoSuchAlgorithmException If the SHA-256 algorithm is not available.
     */
    public static String generateSHA256(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input);
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xff avoids sign extension, and single digits are zero-padded, so the
            // result is always 64 lowercase hex characters.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Returns the name of the current module operation of a module.
     * This method checks the provided operation value and returns the corresponding
     * ExtensionInstallType name (UPGRADE, MODIFY, UNINSTALL, INSTALL) if the value matches the respective
     * indexes. If the value does not match any indexes, it returns the string representation of the value.
     * If the value is null, it returns a dash ("-").
     *
     * @param value The operation value
     * @return The name of the module operation type or the string representation of the value
     */
    public static String getOperationName(String value) {
        if (value == null) {
            return "-";
        }
        if (value.equals(ExtensionConstants.AuditOperationName.EXTENSION_UPGRADED.getIndexValue())) {
            return ExtensionConstants.ExtensionInstallType.UPGRADE.name();
        } else if (value.equals(ExtensionConstants.AuditOperationName.EXTENSION_MODIFIED.getIndexValue())) {
            return ExtensionConstants.ExtensionInstallType.MODIFY.name();
        } else if (value.equals(ExtensionConstants.AuditOperationName.EXTENSION_UNINSTALLED.getIndexValue())) {
            return ExtensionConstants.ExtensionInstallType.UNINSTALL.name();
        } else if (value.equals(ExtensionConstants.AuditOperationName.EXTENSION_INSTALLED.getIndexValue())) {
            return ExtensionConstants.ExtensionInstallType.INSTALL.name();
        } else {
            // Value is never null at this point, so this simply returns value.
            return (value != null) ? value.toString() : "-";
        }
    }

    /**
     * Generates a technician audit log for an extension operation.
     *
     * @param operation The name of the operation.
     * @param newExtensionObject The new state of the extension object.
     * @param oldExtensionObject The old state of the extension object.
     * @param message The message to be logged.
     * @param status The status of the operation.
     * @param hasResourceName Whether the extension has a resource name.
     * @return The generated technician audit log.
     */
    public static TechnicianAuditLog getTechnicianAuditLog(String operation, ExtensionObject newExtensionObject, ExtensionObject oldExtensionObject, String message, String status, boolean hasResourceName) {
        try {
            boolean isSuccess = status.equals("Success");
            String actionName = null;
            String operationName = null;
            String extensionStatusMessage = null;

            // An unknown operation makes valueOf throw; that is caught, logged and null is
            // returned.
            ExtensionConstants.ExtensionInstallType installType = ExtensionConstants.ExtensionInstallType.valueOf(operation);

            switch (installType) {
                case INSTALL:
                    actionName = ExtensionManager.getManagerInstance().getActionName(installType);
                    operationName = ExtensionConstants.AuditOperationName.EXTENSION_INSTALLED.getIndexValue();
                    extensionStatusMessage = isSuccess ? "ads.technician_audit.message.extension.install.success" : "ads.technician_audit.message.extension.install.failure";
                    break;
                case UPGRADE:
                    actionName = ExtensionManager.getManagerInstance().getActionName(installType);
                    operationName = ExtensionConstants.AuditOperationName.EXTENSION_UPGRADED.getIndexValue();
                    extensionStatusMessage = isSuccess ? "ads.technician_audit.message.extension.update.success" : "ads.technician_audit.message.extension.update.failure";
                    break;
                case MODIFY:
                    actionName = ExtensionManager.getManagerInstance().getActionName(installType);
                    operationName = ExtensionConstants.AuditOperationName.EXTENSION_MODIFIED.getIndexValue();
                    extensionStatusMessage = isSuccess ? "ads.technician_audit.message.extension.modify.success" : "ads.technician_audit.message.extension.modify.failure";
                    break;
                case UNINSTALL:
                    actionName = ExtensionManager.getManagerInstance().getActionName(installType);
                    operationName = ExtensionConstants.AuditOperationName.EXTENSION_UNINSTALLED.getIndexValue();
                    extensionStatusMessage = isSuccess ? "ads.technician_audit.message.extension.uninstall.success" : "ads.technician_audit.message.extension.uninstall.failure";
                    break;
            }

            String extensionName = newExtensionObject.getName();
            Version extensionVersion = newExtensionObject.getExtensionVersion();

            // A null action name means no audit entry is produced.
            if (actionName == null) {
                return null;
            }

            TechnicianAuditLog auditLog = new TechnicianAuditLog("Extensions", operationName, actionName);
            auditLog.setStatus(status);
            // The process time is measured from the install start time recorded on the new object.
            auditLog.setProcessTime(System.currentTimeMillis() - newExtensionObject.getInstallStartTime());

            if (message != null) {
                auditLog.setMessage(message);
            } else {
                auditLog.setMessage(extensionStatusMessage);
            }
            if (hasResourceName) {
                // Modify stores key/value arrays. Both old and new values use the new name, and
                // only the version comes from the old object.
                if (actionName.equalsIgnoreCase("Modify")) {
                    String value = (new JSONArray())
                            .put(new JSONObject().put("KEY", "name").put("VALUE", extensionName))
                            .put(new JSONObject().put("KEY", "version").put("VALUE", extensionVersion))
                            .toString();
                    auditLog.setNewValue(value);
                    if (oldExtensionObject != null) {
                        String oldValue = (new JSONArray())
                                .put(new JSONObject().put("KEY", "name").put("VALUE", extensionName))
                                .put(new JSONObject().put("KEY", "version").put("VALUE", oldExtensionObject.getExtensionVersion()))
                                .toString();
                        auditLog.setOldValue(oldValue);
                    }
                }
            } else {
                String value = (new JSONObject())
                        .put("name", extensionName)
                        .put("version", extensionVersion)
                        .toString();
                // For a deletion the details go in the old value, but a non-null old object then
                // overwrites that.
                if (actionName.equals("Deletion")) {
                    auditLog.setOldValue(value);
                } else {
                    auditLog.setNewValue(value);
                }
                if (oldExtensionObject != null) {
                    String oldValue = (new JSONObject())
                            .put("name", extensionName)
                            .put("version", oldExtensionObject.getExtensionVersion())
                            .toString();
                    auditLog.setOldValue(oldValue);
                }
            }
            return auditLog;
        } catch (Exception e) {
            EXTN_LOGGER.log(Level.SEVERE, "Exception while fetching Extension Audit Log", e);
            return null;
        }
    }

    /**
     * Retrieves the current resource bundle for a specified extension.
     *
     * @param extensionId The ID of the extension.
     * @param version The version of the extension.
     * @return The ADSResourceBundle for the extension.
     * @throws ExtensionException If an error occurs while fetching the resource bundle.
     */
    public static ADSResourceBundle getCurrentExtensionResourceBundle(String extensionId, String version) {
        try {
            ADSResourceBundle rb = ExtensionManager.getManagerInstance().getExtensionResourceBundle(extensionId, version);
            return rb;
        } catch (Exception e) {
            throw new ExtensionException("Exception occurred while fetching translation component ", e);
        }
    }

    /**
     * Extracts the plugin manifest from a given InputStream.
     *
     * <p>This method reads a ZIP file from the provided InputStream and searches
     * for a specific manifest file within the ZIP. If found, it parses the 
     * manifest file as a JSON object and returns it. If the manifest file is not found, it returns null.
     *
     * @param fileInputStream The InputStream of the ZIP file containing the plugin manifest.
     * @return JSONObject The plugin manifest as a JSON object, or null if the manifest file is not found.
     * @throws IOException If an I/O error occurs while reading the ZIP file or the manifest file.
     */
    public static JSONObject getPluginManifestFromFile(InputStream fileInputStream) throws IOException {
        // Scans the archive through the sanitizing zip wrapper and returns the JSON of the entry
        // whose name contains the manifest name. If several entries match, the last one wins; if
        // none match, the result is null. Line breaks are dropped while reading, so the manifest
        // must be valid JSON without relying on them.
        JSONObject manifest = null;
        ZipInputStreamWrapper zipInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            zipInputStream = new ZipInputStreamWrapper(fileInputStream, ExtensionConstants.EXTENSION_ZIP_SANITIZER);
            // One reader is built over the wrapper's stream and reused, so each read covers only
            // the entry the wrapper is positioned on.
            inputStreamReader = new InputStreamReader(zipInputStream.getStream());
            ZSecZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.getName().contains(ExtensionConstants.PLUGIN_MANIFEST_NAME)) {
                    StringBuilder builder = new StringBuilder();
                    reader = new BufferedReader(inputStreamReader);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    manifest = new JSONObject(builder.toString());
                }
            }
        } finally {
            // The zip stream is closed first; the readers wrap the same stream, so closing them
            // afterwards only releases their own state.
            if(zipInputStream != null) zipInputStream.close();
            if(inputStreamReader != null) inputStreamReader.close();
            if(reader != null) reader.close();
        }
        return manifest;
    }

}
