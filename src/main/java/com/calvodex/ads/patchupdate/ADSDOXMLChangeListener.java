/*
 * Edits the data diff that migration applies from each product XML file. skipXML chooses which
 * files are not applied at all, and preInvoke then changes the diff before the base listener sees
 * it. Both read the build number from product.conf, found through getProductHome and
 * getBuildProperties, and many rules apply only below or above a build threshold. preInvoke works
 * through one table rule after another on the same WritableDataObject, removing or rewriting
 * pending insert, update and delete actions and writing the diff back with setXMLDiffDO. It ends
 * by calling the superclass on the edited diff.
 */
package com.calvodex.ads.patchupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.calvodex.ads.fw.appspane.AppsPaneHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Filters and edits the XML data diff applied during migration so that user-set values and
 * already-removed rows are kept as they are.
 */
public class ADSDOXMLChangeListener extends DefaultDOXMLChangeListener
{
    /**
     * Instance field, but Logger.getLogger returns the shared logger for this class name.
     */
    Logger logger = Logger.getLogger(ADSDOXMLChangeListener.class.getName());
    @Override
    public boolean skipXML(String xmlFileName) throws Exception
    {
        // product.conf is read again for every XML file checked, so a build number changed
        // mid-migration would be seen.
        Properties buildProperties = getBuildProperties();
        // Throws when product.conf has no build number, since getBuildProperties then returns
        // empty properties.
        int buildNumber= Integer.parseInt(buildProperties.getProperty("product.build_number"));
        logger.log(Level.INFO,"the xml file name is "+ xmlFileName);
        // The match is a substring test on the whole file name. Build 4406 skips the three
        // promotion files; build 4407 and above applies them.
        if ( ( ( xmlFileName.contains("ADSJumpToPromotion.xml") || xmlFileName.contains("ADSLicensePromotionSettings.xml") || xmlFileName.contains("ADSLicensePromotion.xml"))) && buildNumber < 4407)
        {
            // Returning true means the file's changes are not applied.
            return true;
        }
        // These four files are skipped on every build, whatever the build number.
        if(xmlFileName.contains("ADProductDetails.xml") || xmlFileName.contains("ADSProductDetails.xml") || xmlFileName.contains("auth-conf.xml") || xmlFileName.contains("ADSSecretKeys.xml"))
        {
            return true;
        }
        // All other files go through preInvoke and the default handling.
        return false;
    }

    @Override
    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject xmlNotifyObjects) throws Exception {
        Properties buildProperties = getBuildProperties();
        int buildNumber= Integer.parseInt(buildProperties.getProperty("product.build_number"));
        // The cast requires a writable diff; every rule below edits this object in place.
        WritableDataObject dataObjDiff = (WritableDataObject) xmlNotifyObjects.getXMLDiffDO();
        // For builds below 4407, compares the stored app pane order with the generated values of
        // the nine product patterns; any difference counts as a user change.
        if (dataObjDiff.containsTable("ADSAppspanePriority") && buildNumber < 4407) {
            boolean isUserUpdated = false;
            // Compared position by position with the generated values gathered below.
            ArrayList<Long> list = AppsPaneHandler.getAppsPanePriority();
            ArrayList<String> productUVHpatterns = new ArrayList<String>();
            productUVHpatterns.add("ADSProducts:PRODUCT_ID:1");
            productUVHpatterns.add("ADSProducts:PRODUCT_ID:2");
            productUVHpatterns.add("ADSProducts:PRODUCT_ID:3");
            productUVHpatterns.add("ADSProducts:PRODUCT_ID:4");
            productUVHpatterns.add("ADSProducts:PRODUCT_ID:5");
            productUVHpatterns.add("ADSProducts:PRODUCT_ID:6");
            productUVHpatterns.add("ADSProducts:PRODUCT_ID:7");
            productUVHpatterns.add("ADSProducts:PRODUCT_ID:8");
            productUVHpatterns.add("ADSProducts:PRODUCT_ID:9");
            // Nine slots, one per pattern; a slot stays null when its pattern has no UVHValues
            // row.
            Long[] productIdList = new Long[productUVHpatterns.size()];
            // The IN criteria fetches all nine patterns in one query.
            Criteria criteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), productUVHpatterns.toArray(), QueryConstants.IN);
            DataObject dataObject = CommonUtil.getPersistence().get("UVHValues",criteria);
            if(!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("UVHValues");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String pattern = (String) row.get("PATTERN");
                    // The row is stored at its pattern's index, so productIdList follows pattern
                    // order: PRODUCT_ID:1 goes to slot 0.
                    productIdList[productUVHpatterns.indexOf(pattern)] = (Long) row.get("GENVALUES");
                }
            }
            // Example: stored order 1,2,3,... against generated 1,2,3,... leaves the flag false;
            // swapping the first two sets it. The loop does not stop early, so the flag only says
            // that some position differed.
            for( int i=0; i<list.size(); i++ ) {
                long productId1 = list.get(i);
                // Unboxing fails if a pattern had no UVH row, or if the priority list holds more
                // than nine entries.
                long productId2 = productIdList[i];
                if(productId1 != productId2){
                    isUserUpdated = true;
                }
            } 
            logger.log(Level.INFO, "preInvoke xml ADSAppspanePriority isUserUpdated"+isUserUpdated);
            if(isUserUpdated) {
                // On a user change every pending update to ADSAppspanePriority is dropped, so the
                // user's order is kept.
                HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
                // The map is null when the diff has no update actions at all.
                if(tableVsUpdateActions != null){
                    if(tableVsUpdateActions.get("ADSAppspanePriority")!= null)  {
                        ArrayList updateActionInfo;
                        updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSAppspanePriority");
                        if (updateActionInfo != null) {
                        // Removing through the iterator empties the list held inside the diff's
                        // action map, which is what takes the updates out.
                        Iterator actionItr = updateActionInfo.iterator();
                        while (actionItr.hasNext()) {
                                actionItr.next();
                                actionItr.remove();
                            }
                        }
                        // Runs only when the table had an update list; the object passed back is
                        // the same one that was edited.
                        xmlNotifyObjects.setXMLDiffDO(dataObjDiff);
                    }
                }
            }
	}

        // For builds above 4225, updated ADSProductInfos rows take IS_VISIBLE and IS_ACTIVATED
        // from the existing data, so the update leaves those two flags as the user set them.
        if (dataObjDiff.containsTable("ADSProductInfos") && buildNumber > 4225) {
            logger.log(Level.INFO, "preInvoke alter called for ADSProductInfos table");
            // Holds the rows as they stand now, before this XML's changes are applied.
            DataObject existingValues = xmlNotifyObjects.getExistingXMLDO();
            HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
            if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSProductInfos") != null) {
                ArrayList updateActionInfo;
                updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSProductInfos");
                if (updateActionInfo != null) {
                    int udpateListSize = updateActionInfo.size();
                    int itr;
                    for (itr = 0; itr < udpateListSize; itr++) {
                        ActionInfo info = (ActionInfo) updateActionInfo.get(itr);
                        // Incoming row from the XML. Example: stored IS_VISIBLE false and incoming
                        // true gives false after the copy, while the other columns keep the
                        // incoming values.
                        Row currentRow = info.getValue();
                        Long productId = (Long) currentRow.get("PRODUCT_ID");
                        Criteria cri = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                        // Expects every updated product to exist already; a missing row throws.
                        Row existingRow = existingValues.getRow("ADSProductInfos", cri);
                        currentRow.set("IS_VISIBLE", existingRow.get("IS_VISIBLE"));
                        currentRow.set("IS_ACTIVATED", existingRow.get("IS_ACTIVATED"));
                        logger.log(Level.INFO, "DOXMLChangeListener preInvoke udpated ADSProductInfos row : " + currentRow);
                        // Writes the merged row back into the diff so the two copied flags go in
                        // with the update.
                        dataObjDiff.updateRow(currentRow);
                    }
                    xmlNotifyObjects.setXMLDiffDO(dataObjDiff);
                }
            }
        }

        // Below build 4402, if the SAML_CUSTOM_URL param already exists for this product, its
        // insert is removed from the diff so the existing value stays.
        if (dataObjDiff.containsTable("ADSProductParams") && buildNumber<4402) {
            // Restricts the lookup to the current product's parameter.
            Long productId1 = CommonUtil.getProductId();
            String paramName = "SAML_CUSTOM_URL";
            Criteria cri = new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), productId1, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            // Checks the live database, not the diff, so an earlier user-set row counts.
            DataObject dObj = CommonUtil.getPersistence().get("ADSProductParams", cri);
            Row r1 = null;
            if (!dObj.isEmpty()) {
                r1 = dObj.getFirstRow("ADSProductParams");
            }
            if (r1 != null) {
                // Takes the insert actions, since the rule stops a second copy of a row that
                // already exists.
                HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("insert");
                if (tableVsUpdateActions != null) {
                    if (tableVsUpdateActions.get("ADSProductParams") != null) {
                        ArrayList updateActionInfo;
                        updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSProductParams");
                        if (updateActionInfo != null) {
                            int udpateListSize = updateActionInfo.size();
                            int itr;
                            for (itr = 0; itr < udpateListSize; itr++) {
                                ActionInfo info = (ActionInfo) updateActionInfo.get(itr);
                                Row currentRow = info.getValue();
                                String samlParam = (String) currentRow.get("PARAM_NAME");
                                // Matches by parameter name only; the break means at most one
                                // insert is removed.
                                if (samlParam.equals(paramName)) {
                                    dataObjDiff.deleteRow(currentRow);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Called whether or not a row was removed.
            xmlNotifyObjects.setXMLDiffDO(dataObjDiff);
        }

        // Same rule for the FW_PRODUCT_ACCESS_HOSTS_SYNC feature below build 4405.
        if (dataObjDiff.containsTable("ADSFeatures") && buildNumber<4405) {
            // Lookup of the existing feature row, scoped to the current product as in the params
            // rule.
            Long productId1 = CommonUtil.getProductId();
            String featureName = "FW_PRODUCT_ACCESS_HOSTS_SYNC";
            Criteria cri = new Criteria(Column.getColumn("ADSFeatures", "PRODUCT_ID"), productId1, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), featureName, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("ADSFeatures", cri);
            Row r1 = null;
            if (!dObj.isEmpty()) {
                r1 = dObj.getFirstRow("ADSFeatures");
            }
            if (r1 != null) {
                // Again reads insert actions; an existing feature keeps its stored row.
                HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("insert");
                if (tableVsUpdateActions != null) {
                    if (tableVsUpdateActions.get("ADSFeatures") != null) {
                        ArrayList updateActionInfo;
                        updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSFeatures");
                        if (updateActionInfo != null) {
                            int udpateListSize = updateActionInfo.size();
                            int itr;
                            for (itr = 0; itr < udpateListSize; itr++) {
                                ActionInfo info = (ActionInfo) updateActionInfo.get(itr);
                                Row currentRow = info.getValue();
                                String param = (String) currentRow.get("FEATURE_NAME");
                                // First insert with this feature name is deleted from the diff,
                                // then the loop stops.
                                if (param.equals(featureName)) {
                                    dataObjDiff.deleteRow(currentRow);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Hands back the diff even when the feature did not exist yet.
            xmlNotifyObjects.setXMLDiffDO(dataObjDiff);
        }
        // Cascade delete with foreign key - remove the row if its foreign key is removed
        String fileToExclude = "ADSActionVsAPIs.xml";
        String tableName = "ADSActionVsAPI";
        // ADSActionVsAPI deletes are checked on API_ID only.
        skipCascadedXmlEntries(xmlFileName, fileToExclude, dataObjDiff, tableName, new String[]{"API_ID"});

        fileToExclude = "ADSRoleVsActions.xml";
        tableName = "ADSRoleVsActions";

        // A String in either ACTION_ID or ROLE_ID is enough to keep the row out of the deletes.
        skipCascadedXmlEntries(xmlFileName, fileToExclude, dataObjDiff, tableName, new String[]{"ACTION_ID", "ROLE_ID"});

        fileToExclude = "ADSTabs.xml";
        tableName = "ADSRoleVsTab";

        // Role-to-tab deletes from ADSTabs.xml are checked on ROLE_ID.
        skipCascadedXmlEntries(xmlFileName, fileToExclude, dataObjDiff, tableName, new String[]{"ROLE_ID"});

        fileToExclude = "ADSNotifications.xml";
        tableName = "ADSRoleVsNotification";

        skipCascadedXmlEntries(xmlFileName, fileToExclude, dataObjDiff, tableName, new String[]{"ROLE_ID"});

        // Uses the same file as the call above it, ADSNotifications.xml.
        tableName = "ADSUserVsNotification";
        skipCascadedXmlEntries(xmlFileName, fileToExclude, dataObjDiff, tableName, new String[]{"USER_ID"});

        fileToExclude = "auth-policy.xml";
        tableName = "AaaAuthorizedRole";

        // "ALL" drops every pending AaaAuthorizedRole delete from auth-policy.xml.
        skipCascadedXmlEntries(xmlFileName, fileToExclude, dataObjDiff, tableName, new String[]{"ALL"});

        tableName = "FwFileTamperDetectionWhitelistedFiles";

        Map<String, List<ActionInfo>> tableNameVsActionInfosForDelete;
        // The conditions short-circuit, so getActionsFor runs only for ADSWhitelist.xml with the
        // table present; the assignment inside keeps the map for the loop.
        if (xmlFileName.contains("ADSWhitelist.xml") && dataObjDiff.containsTable(tableName) && (tableNameVsActionInfosForDelete = dataObjDiff.getActionsFor("delete"))!= null && tableNameVsActionInfosForDelete.containsKey(tableName)){
            Row row;
            // Walks the pending deletes for the whitelist table; removing an action keeps that row
            // in the database.
            for (Iterator<ActionInfo> iterator = tableNameVsActionInfosForDelete.get(tableName).iterator(); iterator.hasNext(); ) {
                ActionInfo info = iterator.next();
                row = info.getValue();
                // Backslash path as stored in the whitelist table; only the first matching row is
                // kept.
                if (row.get("FILE_NAME").equals("removeHASetup.bat") && row.get("FILE_PATH").equals("\\bin\\adsf")) {
                    logger.log(Level.INFO, "Removing row for removeHASetup.bat as the file is removed in build but kept for existing customers");
                    iterator.remove();
                    break;
                }
            }
        }
        // Base listener runs last, on the diff as edited by every rule above.
        return super.preInvoke(xmlFileName, xmlNotifyObjects);
    }

    /**
     * A delete is skipped when any listed column holds a String instead of a resolved value, or
     * always when the list holds "ALL". The break stops a second remove() on the same row.
     */
    private void skipCascadedXmlEntries(String xmlFileName, String fileToExclude, WritableDataObject dataObjDiff, String tableName, String[] columnsToCheck) {
        // Substring match, so any path ending in the named file qualifies.
        if (xmlFileName.contains(fileToExclude)) {
            Map<String, List<ActionInfo>> tableNameVsActionInfosForDelete = dataObjDiff.getActionsFor("delete");
            if (tableNameVsActionInfosForDelete != null) {
                List<ActionInfo> infos = tableNameVsActionInfosForDelete.get(tableName);
                // No pending deletes for this table means nothing to skip.
                if (infos == null) {
                    return;
                }
                Row row;
                for (Iterator<ActionInfo> iterator = infos.iterator(); iterator.hasNext(); ) {
                    ActionInfo info = iterator.next();
                    row = info.getValue();
                    for (String columnName : columnsToCheck) {
                        // Example: with columns ACTION_ID and ROLE_ID, a row whose ROLE_ID is a
                        // String is removed on the second check.
                        if (columnName.equals("ALL") || row.get(columnName) instanceof String) {
                            logger.log(Level.INFO, "Removing row as its foreign key already deleted: " + row);
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same rules as the post-processor copy: empty properties, never null, when product.conf is
     * absent.
     */
    public Properties getBuildProperties() {
        // If neither system property is set this is null, and the string concatenation below
        // starts the path with "null".
        String productHome = getProductHome();
        String fileHome = productHome + File.separator + "conf";
        Properties installProp = new Properties();
        try {
            File installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                // Errors from loading are caught and printed, and the properties object is
                // returned anyway.
                installProp.load(new FileInputStream(installFile));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return installProp;
    }

    protected String getProductHome() {
        // product.home wins when both properties are set; server.home is only the fallback.
        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }

}
