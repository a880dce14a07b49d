package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FcExecuteFormFlow implements FcLayoutRhsConstants
{
    private static Logger logg = Logger.getLogger("FcLogger");

    /**
     * Method to get a new ObjectIndexId, optionally bound to the given object Guid
     */
    public static Long getNewObjectIndexId (Long objectCreationId, Long layoutId, String modifyObjectGuid)
    {
        Long objectIndexId = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row objectIndexIdRow = new Row("FcBulkObjectIndexDetails");
            objectIndexIdRow.set("OBJECT_CREATION_ID", objectCreationId);
            objectIndexIdRow.set("LAYOUT_ID", layoutId);
            if (modifyObjectGuid != null) {
                objectIndexIdRow.set("OBJECT_GUID", modifyObjectGuid);
            }

            dataObj.addRow(objectIndexIdRow);
            // Generated values are filled before the add so the new OBJECT_INDEX_ID can be read
            // back from the row.
            DataAccess.fillGeneratedValues(dataObj);

            objectIndexId = (Long) objectIndexIdRow.get("OBJECT_INDEX_ID");
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null if generation or the insert fails.
        return objectIndexId;
    }

    /**
     * Method to get Guid for a given ObjectIndexId
     */
    public static String getModifiedObjectGuid (Long objectIndexId)
    {
        // Returns an empty string when no row matches or the lookup fails; a matching row with no
        // Guid yields null.
        String guid = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("FcBulkObjectIndexDetails");
                guid = (String) r.get("OBJECT_GUID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return guid;
    }

    /**
     * Returns the index of the first element whose text matches ldapName ignoring case, or -1 if
     * none does; elements must not be null.
     */
    public static int getLdapNameIndex (Vector vector, String ldapName)
    {
        for (int i = 0; i < vector.size(); i++) {
            Object object = vector.get(i);
            if (object.toString().equalsIgnoreCase(ldapName)) { return i; }
        }
        return -1;
    }

    /**
     * Method to get Default Layout Object for a given TemplateCategoryId
     */
    public static FcFormDataContainer getDefaultLayoutFormContainer (Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Long loginId, Hashtable dpValues)
    {
        FcFormDataContainer defaultLayoutContainer = new FcFormDataContainer();
        Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
        fillFormDataContainer(defaultLayoutId, defaultLayoutContainer, templateCategoryId, rb, domainName, loginId, dpValues);
        return defaultLayoutContainer;
    }

    public static FcFormDataContainer getDefaultLayoutFormContainer (Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Long loginId, Hashtable dpValues, Integer execType)
    {
        FcFormDataContainer defaultLayoutContainer = new FcFormDataContainer();
        Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, execType);
        fillFormDataContainer(defaultLayoutId, defaultLayoutContainer, templateCategoryId, rb, domainName, loginId, dpValues);
        return defaultLayoutContainer;
    }

    /**
     * Method to fill the Default layout FormDataContainer
     */
    private static void fillFormDataContainer (Long defaultLayoutId, FcFormDataContainer defaultLayoutContainer, Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Long loginId, Hashtable dpValues)
    {
        // The handler is looked up per category and adjusts field attributes after the layout and
        // domain values are set, so its changes are not overwritten.
        IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
        FcLayout defaultLayout = new FcLayout(defaultLayoutId, rb, domainName);
        defaultLayoutContainer.init(defaultLayout);

        setDomainSpecificFieldValues(dpValues, defaultLayoutContainer, domainName, rb, loginId, templateCategoryId);
        iMgmtHandler.updateFieldsAttributes(defaultLayoutContainer);
    }

    /**
     * Copies every column of the row except those listed; on failure the partly filled row is
     * still returned.
     */
    public static Row cloneRow (Row row, String tableName, ArrayList notFillColumns)
    {
        Row newRow = new Row(tableName);
        try {
            List columnsList = row.getColumns();
            Iterator it = columnsList.iterator();

            while (it.hasNext()) {
                String columnName = (String) it.next();
                if (!notFillColumns.contains(columnName)) {
                    newRow.set(columnName, row.get(columnName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newRow;
    }

    public static boolean deleteSingleObject (Long objectCreationId, Long objectIndexId, Long templateCategoryId)
    {
        ArrayList<Long> selectedObjectsIndexList = new ArrayList<Long>();
        selectedObjectsIndexList.add(objectIndexId);

        return deleteSingleObject(objectCreationId, selectedObjectsIndexList, templateCategoryId);
    }

    public static boolean deleteSingleObject (Long objectCreationId, ArrayList<Long> selectedObjectsIndexList, Long templateCategoryId)
    {
        return deleteSingleObject(objectCreationId, selectedObjectsIndexList, templateCategoryId, true);
    }

    public static boolean deleteSingleObject (Long objectCreationId, ArrayList<Long> selectedObjectsIndexList, Long templateCategoryId, boolean isSelectedValues)
    {
        boolean returnValue = false;
        try {
            boolean deleteAll = false;

            // A list holding only -1 selects every object of the creation id; -1 mixed with other
            // ids is treated as an ordinary id.
            if (selectedObjectsIndexList.size() == 1) {
                Long userIndexId = selectedObjectsIndexList.get(0);
                if (userIndexId.compareTo(-1L) == 0) { deleteAll = true; }
            }

            Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId,
                    com.adventnet.ds.query.QueryConstants.EQUAL);

            // With isSelectedValues false the list names objects to keep, and every other object
            // of the creation id is deleted.
            if (!deleteAll) {
                if (isSelectedValues) {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
                            selectedObjectsIndexList.toArray(), com.adventnet.ds.query.QueryConstants.IN));

                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
                            selectedObjectsIndexList.toArray(), com.adventnet.ds.query.QueryConstants.NOT_IN));
                }
            }
            // Rows are loaded first and then removed from the loaded DataObject, so update writes
            // the deletions back in one call.
            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);

            dataObj.deleteRows("FcBulkObjectIndexDetails", criteria);
            CommonUtil.getPersistence().update(dataObj);

            returnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public static boolean isErrorObjectSelected (Long objectCreationId, ArrayList<Long> selectedObjectsIndexList, Long templateCategoryId,  boolean isSelectedValues)
    {
        boolean returnValue = false;
        try {
            boolean deleteAll = false;
            if (selectedObjectsIndexList.size() == 1) {
                Long userIndexId = selectedObjectsIndexList.get(0);
                if ((userIndexId.compareTo(-1L) == 0)) { deleteAll = true; }
            }

            Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId,
                    com.adventnet.ds.query.QueryConstants.EQUAL);
            // An object counts as an error only when its validation message is neither null nor
            // empty.
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "VALIDATION_STATUS_MESSAGE"), null, QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "VALIDATION_STATUS_MESSAGE"), "", QueryConstants.NOT_EQUAL));

            if (!deleteAll) {
                if (isSelectedValues) {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
                            selectedObjectsIndexList.toArray(), com.adventnet.ds.query.QueryConstants.IN));
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
                            selectedObjectsIndexList.toArray(), com.adventnet.ds.query.QueryConstants.NOT_IN));
                }
            }
            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);
            // Returns true as soon as one matching row exists; any exception leaves the result
            // false.
            if (!dataObj.isEmpty()) { returnValue = true; }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public static void reInsertUnSucceededObjects (FcBulkExecuteFormBean fcBulkExecuteFormBean, Long oldObjectCreationId, Long newObjectCreationId, Long templateCategoryId)
    {
        try {
            DataObject objectDetailsDO = CommonUtil.getPersistence().constructDataObject();
            HashMap pwdMap = null;
            // For category 5 the passwords are read from a per-run temp table named after the old
            // creation id, and only if that table is defined.
            if (templateCategoryId.equals(5L) && oldObjectCreationId != null) {
                String tempTable = "ADSMUserBUCDetails_"+String.valueOf(oldObjectCreationId);
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tempTable);
                if (td != null) {
                    pwdMap = FcLayoutBulkViewHandler.getFromBulkUserLayoutTempTable(tempTable);
                }
            }

            Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), oldObjectCreationId, QueryConstants.EQUAL);

            // Objects whose creation failed with SEVERE status, or never got a status, are the
            // ones carried over to the new run.
            Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), "SEVERE", QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), null, QueryConstants.EQUAL));

            crit = crit.and(criteria);

            // fetch 'SEVERE' (or unset) rows from 'FcBulkObjectIndexDetails' and copy them under the new object creation id
            DataObject objectCreationDetailsDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", crit);

            Iterator it = objectCreationDetailsDO.getRows("FcBulkObjectIndexDetails");

            Hashtable oldVsNewObjectIndexIds = new Hashtable();
            while (it.hasNext()) {
                Row objectIndexRow = (Row) it.next();
                Long objectIndexId = (Long) objectIndexRow.get("OBJECT_INDEX_ID");
                copySingleObject(objectIndexId, templateCategoryId, newObjectCreationId, pwdMap, oldVsNewObjectIndexIds);
            }

            // Update ImportedValues in FcBulkExecuteFormBean object with new ObjectIndexIds
            if (fcBulkExecuteFormBean.getIsMgmtModification() && !fcBulkExecuteFormBean.IsImportAndValidate()) {
                ArrayList importedObjectsPropsList = fcBulkExecuteFormBean.getImportedObjectsPropsList();
                for (int i = 0; i < importedObjectsPropsList.size(); i++) {
                    Properties objectProps = (Properties) importedObjectsPropsList.get(i);
                    Long oldObjectIndexId = (Long) objectProps.get("objectIndexId");
                    if (oldVsNewObjectIndexIds.get(oldObjectIndexId) != null) {
                        objectProps.put("objectIndexId", (Long) oldVsNewObjectIndexIds.get(oldObjectIndexId));
                    }
                }
            }

            logg.log(Level.INFO, " Un Created Users are re-inserted successfully");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean copySingleObject(Long objectIndexId, Long templateCategoryId, Long objectCreationId)
    {
        return copySingleObject(objectIndexId, templateCategoryId, objectCreationId, null, null);
    }

    /**
     * Method to copy a single object under the given "objectCreationId" (the original one when null).
     * The copied object will have a new ObjectIndexId
     */
    public static boolean copySingleObject(Long objectIndexId, Long templateCategoryId, Long objectCreationId, HashMap pwdMap, Hashtable oldVsNewObjectIndexIds)
    {
        boolean returnValue = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),objectIndexId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", crit);

            Row row = dataObj.getFirstRow("FcBulkObjectIndexDetails");
            Long layoutId = (Long) row.get("LAYOUT_ID");
            String objectGuid = (String) row.get("OBJECT_GUID");
            // A null creation id keeps the copy under the same creation as the source object.
            if (objectCreationId == null) {
                objectCreationId = (Long) row.get("OBJECT_CREATION_ID");
            }
            String validationStatusMsg = (String) row.get("VALIDATION_STATUS_MESSAGE");

            DataObject newDataObj = CommonUtil.getPersistence().constructDataObject();
            Row objectIndexIdRow = new Row("FcBulkObjectIndexDetails");
            objectIndexIdRow.set("OBJECT_CREATION_ID", objectCreationId);
            objectIndexIdRow.set("LAYOUT_ID", layoutId);
            // The object Guid is carried over only for the user modification category.
            if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 && objectGuid != null) {
                objectIndexIdRow.set("OBJECT_GUID", objectGuid);
            }
            // The validation message is copied as is, so a copied error object is still reported
            // as one.
            objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE", validationStatusMsg); // need not to reset VALIDATION_STATUS message

            newDataObj.addRow(objectIndexIdRow);
            // Generated values are filled before saving so the new OBJECT_INDEX_ID is known and
            // can be set on all child rows in the same DataObject.
            DataAccess.fillGeneratedValues(newDataObj);

            Long newObjectIndexId = (Long) objectIndexIdRow.get("OBJECT_INDEX_ID");

            // UNIQUE_ID and OBJECT_INDEX_ID are left out of the clone so the copy gets its own
            // generated key and is linked to the new index id.
            ArrayList notFillColumns = new ArrayList();
            notFillColumns.add("UNIQUE_ID");
            notFillColumns.add("OBJECT_INDEX_ID");

            String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
            Criteria singleValCrit = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);

            DataObject singleValueDO = CommonUtil.getPersistence().get(singleValueTableName, singleValCrit);

            Iterator it = singleValueDO.getRows(singleValueTableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Row newRow = cloneRow(r, singleValueTableName, notFillColumns);
                newRow.set("OBJECT_INDEX_ID", newObjectIndexId);
                // When a password map is given, the password stored against the old index id
                // replaces the cloned column value, and it becomes null if the map has no entry.
                if ( pwdMap != null && (newRow.getColumns().contains("PASSWORD")) ) {
                    newRow.set("PASSWORD", (String) pwdMap .get(objectIndexId));
                }
                newDataObj.addRow(newRow);
            }

            String[] multiValueTables = FcLayoutUtil.getFcBulkMultiValuesTables(templateCategoryId);
            for (int i = 0; i < multiValueTables.length; i++) {
                Criteria multiValCrit = new Criteria(Column.getColumn(multiValueTables[i], "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
                DataObject multiValueDO = CommonUtil.getPersistence().get(multiValueTables[i], multiValCrit);

                Iterator ite = multiValueDO.getRows(multiValueTables[i]);
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    Row newRow = cloneRow(r, multiValueTables[i], notFillColumns);
                    newRow.set("OBJECT_INDEX_ID", newObjectIndexId);
                    newDataObj.addRow(newRow);
                }
            }

            String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
            Criteria customAttrValCrit = new Criteria(Column.getColumn(custAttrTableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
            DataObject customAttrValueDO = CommonUtil.getPersistence().get(custAttrTableName, customAttrValCrit);

            Iterator iterator = customAttrValueDO.getRows(custAttrTableName);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                Row newRow = cloneRow(r, custAttrTableName, notFillColumns);
                newRow.set("OBJECT_INDEX_ID", newObjectIndexId);
                newDataObj.addRow(newRow);
            }

            CommonUtil.getPersistence().add(newDataObj);
            // The old-to-new mapping is recorded only after the add succeeds, so a failed copy
            // leaves no entry.
            if (oldVsNewObjectIndexIds != null) {
                oldVsNewObjectIndexIds.put(objectIndexId, newObjectIndexId);
            }
            returnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public static DataObject getSingleObjectDetailsFromDB(Long objectIndexId, Integer objectIndexType, Long templateCategoryId)
    {
        return getSingleObjectDetailsFromDB(objectIndexId, objectIndexType, templateCategoryId, false, null);
    }

    /**
     * Method to get single object details by passing objectIndexId and templateCategoryId
     */
    public static DataObject getSingleObjectDetailsFromDB(Long objectIndexId, Integer objectIndexType, Long templateCategoryId, boolean fetchArchiveData, Long archiveTime)
    {
        Hashtable dataObjects = getObjectDetailsFromDB(new Long[] {objectIndexId}, new Integer[] {objectIndexType}, templateCategoryId, fetchArchiveData, archiveTime);
        // Results are keyed as "<objectIndexId>_<objectIndexType>", so an id of 42 with type 1 is
        // looked up as "42_1".
        return (DataObject) dataObjects .get(objectIndexId + "_" + objectIndexType);
    }

    public static Hashtable getObjectDetailsFromDB(Long[] objectIndexIds, Integer[] objectIndexTypes, Long templateCategoryId)
    {
        return getObjectDetailsFromDB(objectIndexIds, objectIndexTypes, templateCategoryId, false, null);
    }

    /**
     * Method to get data from different related tables for a list of ObjectIndexId's
     */
    public static Hashtable getObjectDetailsFromDB(Long[] objectIndexIds, Integer[] objectIndexTypes, Long templateCategoryId, boolean isArchiveData, Long archiveTime)
    {
        Hashtable dataObjects = new Hashtable();
        try {
            DataObject finalDO = null;

            finalDO = CommonUtil.getPersistence().constructDataObject();

            // The result table is seeded before any query runs, so fillDataObjects can add rows
            // for each id and type to an existing entry.
            initializeTableDO(dataObjects, objectIndexIds, objectIndexTypes);

            // get the SingleValue Details
            String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
            // Archived data lives in tables whose names carry the archive time as a suffix, so the
            // same suffix must be applied to every table read here.
            if (isArchiveData) {
                singleValueTableName += "_" + archiveTime;
            }

            // The object-type filter is built once per table and ANDed into every chunk query, so
            // only the id list is split.
            Criteria objectIndexTypeCrit = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), objectIndexTypes, QueryConstants.IN);

            // Ids are queried in slices of at most 1000; for 2500 ids this gives three queries per
            // table covering 0-999, 1000-1999 and 2000-2499, and an empty id array issues no query
            // at all.
            int chunk = 1000; // limits the number of IN members per query
            Long[] chunkArray = null;
            for (int index = 0; index < objectIndexIds.length; index += chunk) {
                // copyOfRange clamps the end to the array length so the last slice holds only the
                // remaining ids.
                chunkArray = Arrays.copyOfRange(objectIndexIds, index, Math.min(objectIndexIds.length, index + chunk));

                Criteria crit = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_ID"), chunkArray, QueryConstants.IN);
                crit = crit.and(objectIndexTypeCrit);

                DataObject dObj = CommonUtil.getPersistence().get(singleValueTableName, crit);
                fillDataObjects(dObj, dataObjects, chunkArray, objectIndexTypes, singleValueTableName);
            }

            // get the MultiValues Details
            String[] multiValueTables = FcLayoutUtil.getFcBulkMultiValuesTables(templateCategoryId);
            for (int i = 0; i < multiValueTables.length; i++) {
                String multiValuetable = multiValueTables[i];
                if (isArchiveData) {
                    multiValuetable +=  "_"+archiveTime;
                }

                objectIndexTypeCrit = new Criteria(Column.getColumn(multiValuetable, "OBJECT_INDEX_TYPE"), objectIndexTypes, QueryConstants.IN);

                chunkArray = null;
                for (int index = 0; index < objectIndexIds.length; index += chunk) {
                    chunkArray = Arrays.copyOfRange(objectIndexIds, index, Math.min(objectIndexIds.length, index + chunk));

                    Criteria crit = new Criteria(Column.getColumn(multiValuetable, "OBJECT_INDEX_ID"), chunkArray, QueryConstants.IN);
                    crit = crit.and(objectIndexTypeCrit);

                    DataObject dObj = CommonUtil.getPersistence().get(multiValuetable, crit);
                    fillDataObjects(dObj, dataObjects, chunkArray, objectIndexTypes, multiValuetable);
                }
            }

            // get the Custom Attributes Details
            String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
            if (isArchiveData) {
                custAttrTableName +=  "_"+archiveTime;
            }

            objectIndexTypeCrit = new Criteria(Column.getColumn(custAttrTableName, "OBJECT_INDEX_TYPE"), objectIndexTypes, QueryConstants.IN);
            chunkArray = null;
            for (int index = 0; index < objectIndexIds.length; index += chunk) {
                chunkArray = Arrays.copyOfRange(objectIndexIds, index, Math.min(objectIndexIds.length, index + chunk));

                Criteria crit = new Criteria(Column.getColumn(custAttrTableName, "OBJECT_INDEX_ID"), chunkArray, QueryConstants.IN);
                crit = crit.and(objectIndexTypeCrit);

                DataObject dObj = CommonUtil.getPersistence().get(custAttrTableName, crit);
                fillDataObjects(dObj, dataObjects, chunkArray, objectIndexTypes, custAttrTableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObjects;
    }

}
