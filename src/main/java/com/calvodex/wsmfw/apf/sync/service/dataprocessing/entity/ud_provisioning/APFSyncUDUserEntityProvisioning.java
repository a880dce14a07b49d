/*
 * Provisions directory-synced users into the AaaUser-side account store, driven by pending
 * APFSyncReviewResults rows. preProcess loads the target app config, the attribute-name mapping
 * and the resource bundle into fields that the creation and update paths read, so it must run
 * first. createEntity pages review results 5000 at a time, turns each buffer row into a template
 * entry through an MgmtFwActionExecutor, and serializes each page into a storage container.
 * updateEntity writes only attribute changes that need no approval. deleteEntity either gathers
 * linked user IDs into the inherited selectedObjects for deletion, or disables users directly,
 * persists their status rows and triggers orchestration per page.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.attributes.enums.APFColumDataType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.model.SyncAdvSettings;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.helpers.MgmtFwActionExecutor;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFSyncUDUserEntityProvisioning extends APFSyncUDProvisioning {
    private static final Logger LOGGER = Logger.getLogger(APFSyncUDUserEntityProvisioning.class.getName());
    /**
     * Attribute mapping set by preProcess and keyed by ATTRIBUTE_NAME; creation and update both
     * pass it to APFSyncUtil.convertAttrsFromUDtoZoho to rename attribute values before they are
     * written.
     */
    Map<String, JSONObject> udToZDAttributeNameList;
    /**
     * Target app config from APFSyncUtil.getAppConfigForZD; its APP_CONFIG_ID and APP_ENTITY_ID
     * select the mapping, and the update executor reads APP_CONFIG_ID from here.
     */
    Properties zdProperties;
    /**
     * Bundle used for the failure remark given to rows that lack the linking attribute during
     * creation.
     */
    ADSResourceBundle rb;

    private static final String SYNC_REQUEST_CALLBACK = "SYNC_REQUEST_CALLBACK";
    private static final String CALLBACK_CLASS = "com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks.APFSyncUDUserEntityCallback";

    /**
     * Passes every argument to the parent unchanged; the three fields above stay null until
     * preProcess runs.
     */
    public APFSyncUDUserEntityProvisioning(Long appConfigID, Long appEntityId, Long syncHistoryId, Long syncProcessId, String syncEntityBufferTableName, String syncEntityBaseTableName, AccountLinking accountLinkingConfig, List<AttribMapping> mappingAttributeDetails, SyncAdvSettings syncAdvSettings, APFSyncBaseImpl syncImpl, Boolean isFirstSync) {
        super(appConfigID, appEntityId, syncHistoryId, syncProcessId, syncEntityBufferTableName, syncEntityBaseTableName, accountLinkingConfig, mappingAttributeDetails, syncAdvSettings, syncImpl, isFirstSync);
    }

    @Override
    protected void preProcess() throws Exception {
        // Loaded before the mapping because the mapping lookup needs this config's APP_CONFIG_ID
        // and APP_ENTITY_ID.
        this.zdProperties = APFSyncUtil.getAppConfigForZD();
        this.udToZDAttributeNameList = APFAttributeHandler.getMappingAttributesProps((Long) this.zdProperties.get("APP_CONFIG_ID"), (Long) this.zdProperties.get("APP_ENTITY_ID"), "ATTRIBUTE_NAME", "ATTRIBUTE_NAME", 1);
        this.rb= I18N.getInstance().getBundle();
    }

    @Override
    public void createEntity() {
        // When auto creation is off, neither the mapping step nor the user creation runs.
        if (this.syncAdvSettings.getAutoCreationEnabled()) {
            // The mapping step runs before user creation; users are created only after it returns.
            createUdEntityMapping();
            createUdEntity();
        }
    }
    private void createUdEntity() {
        try {
            processUserCreation();
        } catch (Exception e) {
            // Failures are handed to handleException with the CREATE operation rather than
            // rethrown, so createEntity does not propagate them.
            handleException(SyncConstants.APFSyncOperation.CREATE, "Exception while Creating users in AAAUser", e);
        }
    }

    private void processUserCreation() throws Exception {
        try {
        boolean isTemplateInitiated = false;
        // A fresh read into a local that hides the field; the executor takes its APP_CONFIG_ID
        // from this copy.
        Properties zdProperties = APFSyncUtil.getAppConfigForZD();
        int startIndex = 1;
        SelectQuery reviewQuery = fetchQueryForUserCreation();
        int batchIndex = 1;

            DataObject dataObject;
            // Paging trace: pages start at 1, 5001, 10001 with batchIndex 1, 2, 3. The loop ends
            // after the first fetch that returns no APFSyncReviewResults table, so one empty page
            // is always read last.
            do {
                List<MgmtFwEntityDetails> mgmtFwEntityDetails = new ArrayList<>();
                reviewQuery.setRange(new Range(startIndex, 5000));
                dataObject = CommonUtil.getPersistence().get(reviewQuery);
                // The executor and its container are created once, on the first non-empty page,
                // and every later page adds to that same executor.
                if (!isTemplateInitiated && !dataObject.isEmpty()) {
                    if (dataObject.containsTable("APFSyncReviewResults")) {
                        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "Initiating Template Processor"));
                        this.mgmtFwCreationActionExecutor = new MgmtFwActionExecutor(this.appConfigID, (Long) zdProperties.get("APP_CONFIG_ID"), this.appEntityID, this.syncAdvSettings.getCreationTemplateId(), "SYNC_USER_CREATION", "com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks.APFSyncUDUserEntityCallback", "SYNC_REQUEST_CALLBACK", this.syncProcessId, SyncConstants.APFSyncMgmtTaskOperation.CREATE);
                        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "SuccessFully Initiated Template Processor"));
                        isTemplateInitiated = true;
                    }
                }

                // Each page gets a new list, so a stored batch holds only that page's entries.
                writeObjectsToTemplate(dataObject, this.mgmtFwCreationActionExecutor, mgmtFwEntityDetails);
                // A page that yields no entries writes nothing, but batchIndex still advances, so
                // stored batch numbers can have gaps.
                if (!mgmtFwEntityDetails.isEmpty()) {
                    writeStreamInToContainer(this.mgmtFwCreationActionExecutor.getContainerName(), this.syncHistoryId, batchIndex, mgmtFwEntityDetails);
                }
                batchIndex++;
                startIndex += 5000;
            } while (dataObject.containsTable("APFSyncReviewResults"));

        }
        catch (Exception e){
            // On failure the executor's container is removed when it has a non-empty name, and the
            // executor is cleared so no half-filled container stays in use; the exception is then
            // rethrown to createUdEntity.
            if(this.mgmtFwCreationActionExecutor != null){
                if(!this.mgmtFwCreationActionExecutor.getContainerName().equalsIgnoreCase("")) {
                    APFDataStorageUtil.removeBucket(this.mgmtFwCreationActionExecutor.getContainerName());
                }
                this.mgmtFwCreationActionExecutor = null;
            }
            throw e;
        }
    }

    private void writeStreamInToContainer(String containerName, Long syncHistoryId, int batchIndex, List<MgmtFwEntityDetails> mgmtFwEntityDetails) throws Exception {
        // For syncHistoryId 42 and batchIndex 3 this yields "APF_SYNC_HISTORY_ID42BATCH_3", so
        // names are unique per history and batch.
        String batchName = "APF_SYNC_HISTORY_ID" + syncHistoryId + "BATCH_" + batchIndex;
        OutputStream outputStream = APFDataStorageUtil.addDataInBucket(containerName, batchName);
        ObjectOutputStream objectStream = new ObjectOutputStream(outputStream);

        try{
            writeObjectsIntoStream(mgmtFwEntityDetails, objectStream);
        }
        catch(Exception e){
            // The error is logged and rethrown; the finally block still closes the stream.
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryId, "Error while writing inputstream in single attempt: "+e.getMessage()));
            throw e;
        }
        finally {
            // Closing the object stream also closes the container stream under it.
            objectStream.close();
        }
    }

    /**
     * Each entry goes through Java serialization in list order, so a reader must call readObject
     * once per entry in the same order; an entry that is not Serializable raises
     * NotSerializableException.
     */
    private void writeObjectsIntoStream(List<MgmtFwEntityDetails> mgmtFwEntityDetails, ObjectOutputStream objectStream) throws Exception {
        for (MgmtFwEntityDetails entityDetails : mgmtFwEntityDetails) {
            objectStream.writeObject(entityDetails);
        }
    }

    private void writeObjectsToTemplate(DataObject dataObject, MgmtFwActionExecutor mgmtFwUserActionExecutor, List<MgmtFwEntityDetails> mgmtFwEntityDetails) throws Exception {
        // Reads rows of the buffer table from the page that the review query returned.
        List<Row> syncEntityRows = DBUtil.getListOfRows(dataObject, this.syncEntityBufferTableName, null);
        int processCount = 0;

        if (!syncEntityRows.isEmpty()) {
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "starts writing user Details For creation"));

            for (Row row : syncEntityRows) {

                HashMap<String, Object> attributeValues = processAttributeValuesForUser(row);
                Long discUserId = (Long) row.get("UNIQUE_ID");
                // The linking value is read from the buffer column of the account-linking app
                // attribute. Rows where it is null or empty are marked failed instead of written.
                String emailId = (String) row.get(this.accountLinkingConfig.getAppAttribute().getAttributeColumnName());
                if(emailId != null && !emailId.isEmpty()) {
                    // Values are renamed through the mapping and syncImpl before the executor
                    // appends the entry to mgmtFwEntityDetails, which the caller then serializes.
                    mgmtFwUserActionExecutor.writeObjectsToTemplate(discUserId, APFSyncUtil.convertAttrsFromUDtoZoho(attributeValues, this.udToZDAttributeNameList, this.syncImpl), mgmtFwEntityDetails);
                    processCount++;
                } else {
                    // Failed rows are recorded against the same page's DataObject with the
                    // localized mandatory-attribute remark.
                    APFSyncHandler.handleFailedUser(discUserId,dataObject,rb.getString("appfw.universal-directory.review.remarks.failure.mandatory-attribute"));
                }
            }
            // The two counts differ by the number of failed rows; for example, 5000 rows with 3
            // missing the attribute log 5000 and then 4997.
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "APF sync : ends writing user Details For creation for size : " + syncEntityRows.size()));
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "APF Sync : wrote size : " + processCount));
        }
    }

    @Override
    public void updateEntity() {
        try {
            updateUDEntity();
        } catch (Exception e) {
            // Exceptions go to handleException with the UPDATE operation rather than propagating.
            handleException(SyncConstants.APFSyncOperation.UPDATE, "Exception while update user updating data in the produce", e);
        }
    }

    public void updateUDEntity() throws Exception {
        boolean isTemplateInitiated = false;

        SelectQuery selectQuery = fetchQueryForUserModification();
        // Unlike creation and deletion, the update query is run once with no paging range.
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Persistence persistence=CommonUtil.getPersistence();

        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "Initiating Template Processor For update"));

        Object[] syncReviewResultIds= DBUtil.getValuesFromDO(dataObject,"APFSyncReviewResults","SYNC_REVIEW_RESULT_ID");
        // Returns when the query yields no review result IDs.
        if(syncReviewResultIds==null){
            return;
        }
        // Keeps only attribute detail rows for these review results with IS_APPROVAL_REQUIRED
        // false, so changes that await approval are never sent.
        DataObject attributeUpdateDetailsDO = persistence.get("APFSyncReviewResultsAttribDetails",new  Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails","SYNC_REVIEW_RESULT_ID"),syncReviewResultIds , Criteria.IN)
                .and(new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails","IS_APPROVAL_REQUIRED"),false,Criteria.EQUAL)));

        Object[] udAttributeIDS= DBUtil.getValuesFromDO(attributeUpdateDetailsDO,"APFSyncReviewResultsAttribDetails","UD_ATTRIBUTE_ID");
        if(udAttributeIDS != null && udAttributeIDS.length > 0) {
            // Copies the Object array into a Long array for the attribute lookup; a non-Long
            // element would raise ArrayStoreException.
            Long[] udAttributeIDSCopy = Arrays.copyOf(udAttributeIDS, udAttributeIDS.length, Long[].class);
            // Every UD_ATTRIBUTE_ID read later in writeSingleUserToFileForUpdate comes from the
            // same detail DataObject, so each one has a model in this map.
            HashMap<Long, APFAttribute> udAttribDetails = APFAttributeHandler.getAttributesById(Arrays.asList(udAttributeIDSCopy));

            Iterator syncReviewResultsItr = dataObject.getRows("APFSyncReviewResults");
            if (!isTemplateInitiated && !dataObject.isEmpty()) {
                if (dataObject.containsTable("APFSyncReviewResults")) {
                    // The update executor uses the modification template and the APP_CONFIG_ID
                    // loaded by preProcess.
                    this.mgmtFwUpdateActionExecutor = new MgmtFwActionExecutor(this.appConfigID, (Long) this.zdProperties.get("APP_CONFIG_ID"), this.appEntityID, this.syncAdvSettings.getModificationTemplateId(), "SYNC_USER_UPDATE", "com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks.APFSyncUDUserEntityCallback", "SYNC_REQUEST_CALLBACK", this.syncProcessId, SyncConstants.APFSyncMgmtTaskOperation.UPDATE);
                    LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "SuccessFully Initiated Template Processor For update"));
                }
            }
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "starts writing user Details For update"));

            // Each review result is written separately; results whose detail rows all need
            // approval add nothing.
            while (syncReviewResultsItr.hasNext()) {
                Row syncReviewReultsRow = (Row) syncReviewResultsItr.next();
                writeSingleUserToFileForUpdate(syncReviewReultsRow, dataObject, attributeUpdateDetailsDO, udAttribDetails, this.udToZDAttributeNameList, this.mgmtFwUpdateActionExecutor);
            }
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "ends writing user Details For creation for size : "));
        }
    }

    private void writeSingleUserToFileForUpdate(Row syncReviewReultsRow, DataObject userDataObject, DataObject attributeUpdateDetailsDO, Map<Long, APFAttribute> udAttribDetails, Map<String, JSONObject> udToZDAttributeNameList, MgmtFwActionExecutor mgmtFwUserActionExecutor) throws Exception {
        // Narrows the shared detail DataObject to this review result's rows, repeating the
        // approval filter.
        Criteria updateDetailsRowCrit = new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails","SYNC_REVIEW_RESULT_ID"), syncReviewReultsRow.get("SYNC_REVIEW_RESULT_ID"), Criteria.EQUAL).and(new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails","IS_APPROVAL_REQUIRED"),false,Criteria.EQUAL));;
        List<Row> updateDetailsRows = DBUtil.getListOfRows(attributeUpdateDetailsDO,"APFSyncReviewResultsAttribDetails",updateDetailsRowCrit);

        HashMap<String, Object> updateAttributeValues = new HashMap<>();

        for (Row row : updateDetailsRows) {
            Long udAttributeID = (Long) row.get("UD_ATTRIBUTE_ID");
            String currentValue = (String) row.get("CURRENT_VALUE");
            APFAttribute model = udAttribDetails.get(udAttributeID);
            APFColumDataType dataType = APFColumDataType.getColumDataTypeObject(model.getDataTypeName());
            // CURRENT_VALUE is stored as a string and is converted to the attribute's column data
            // type before it is sent.
            Object dbCustomizedValue = APFSyncHandler.getDBCustomizedValue(currentValue, dataType);
            updateAttributeValues.put(model.getAttributeColumnName(), dbCustomizedValue);
        }

        // Follows the joined rows from the review result to the linking row and then to the
        // AaaUser row.
        Row userLinkingRow = userDataObject.getRow("APFDiscUserVsAAAUser", syncReviewReultsRow);
        Row aaauserRow = userDataObject.getRow("AaaUser", userLinkingRow);

        if (!updateAttributeValues.isEmpty()) {
            // ZUID is added only when there is at least one change, so users with no sendable
            // change produce no entry.
            updateAttributeValues.put("ZUID", aaauserRow.get("ZUID"));
            // USER_ID is passed for both ID arguments, and null is passed instead of a list,
            // unlike the creation path.
            mgmtFwUserActionExecutor.writeObjectsToTemplate((Long) aaauserRow.get("USER_ID"), (Long) aaauserRow.get("USER_ID"), APFSyncUtil.convertAttrsFromUDtoZoho(updateAttributeValues, udToZDAttributeNameList, this.syncImpl), null);
        }

    }

    @Override
    public void deleteEntity() {
        // Mappings are removed on every run; users are offboarded only when automatic offboarding
        // is on.
        deleteEntityMapping();
        if (this.syncAdvSettings.getIsAutomaticOffBoardingEnabled()) {
            deleteUDEntity();
        }
    }

    void deleteUDEntity() {
        try {
            SelectQuery reviewQuery = fetchQueryForUserDeletion();
            // Only the DELETE operation code chooses deletion; any other code goes to the disable
            // path.
            if (this.syncAdvSettings.getAutomaticOffBoardingOperation().equals(SyncConstants.APFAutoRemovalOperation.DELETE.getOperationCode())) {
                startDeletionProcess(reviewQuery);
            } else {
                startDisableProcess(reviewQuery);
            }

        } catch (Exception e) {
            handleException(SyncConstants.APFSyncOperation.DELETE, "Exception while deleting entry in AAA table", e);
        }
    }

    private void startDisableProcess(SelectQuery reviewQuery) throws Exception {
        ADSResourceBundle rb= I18N.getInstance().getBundle();
        int startIndex = 1;
        int batchIndex = 1;
        Properties zdProperties = APFSyncUtil.getAppConfigForZD();
        // The DISABLE filter is ANDed once onto the caller's query before paging, so every page
        // sees it.
        reviewQuery.setCriteria(reviewQuery.getCriteria().and(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.DISABLE.getOperationCode(), Criteria.EQUAL)));
        Map<String,JSONObject> udToZDAttributeNameList=APFAttributeHandler.getMappingAttributesProps((Long) zdProperties.get("APP_CONFIG_ID"), (Long) zdProperties.get("APP_ENTITY_ID"), "ATTRIBUTE_NAME", "ATTRIBUTE_NAME", 1);
        DataObject dataObject;
        do {
            Map<Long, Object> userIdVsAttributes = new HashMap<>();
            int reviewResultsCounter = 0;
            reviewQuery.setRange(new Range(startIndex, 5000));
            dataObject = CommonUtil.getPersistence().get(reviewQuery);
            Iterator syncReviewResultsItr = dataObject.getRows("APFSyncReviewResults");
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "starts writing user Details For disable"));
            // A random UUID makes each batch's orchestration reference unique even across runs
            // with the same batch number.
            String refName = "BATCH_" + batchIndex + "_" + UUID.randomUUID();
            while (syncReviewResultsItr.hasNext()) {
                HashMap<String, Object> attributeValues = new HashMap<>();
                Row syncReviewReultsRow = (Row) syncReviewResultsItr.next();
                Row aaauserRow = dataObject.getRow("AaaUser", syncReviewReultsRow);
                Row apfUserSyncHistoryRow = dataObject.getRow("APFAppUserSyncHistoryDetails", syncReviewReultsRow);

                // On success the AaaUser row becomes INACTIVE, the review result SUCCESS and the
                // history DISABLED; on failure the review result is FAILED with a remark and the
                // history UNABLE_TO_DISABLE.
                if (disableUser((Long) aaauserRow.get("ZUID"))) {
                    aaauserRow.set("STATUS", "INACTIVE");
                    syncReviewReultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
                    apfUserSyncHistoryRow.set("STATUS", SyncConstants.APFHistoryStatus.DISABLED.getStatusCode());
                    // Runs before the STATUS entry is collected; its own failures are logged and
                    // do not undo the disable.
                    handleAdditionalProps((Long) aaauserRow.get("ZUID"), (Long) aaauserRow.get("USER_ID"), udToZDAttributeNameList, zdProperties);
                    attributeValues.put("STATUS", "INACTIVE");
                    // Only users disabled on this page are collected, as a JSON object of their
                    // changed attributes keyed by USER_ID.
                    userIdVsAttributes.put((Long) aaauserRow.get("USER_ID"), new JSONObject(attributeValues));
                } else {
                    syncReviewReultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.FAILED.getStatusCode());
                    syncReviewReultsRow.set("Remarks", rb.getString("appfw.universal-directory.history-remarks.unable-to-update"));
                    apfUserSyncHistoryRow.set("STATUS", SyncConstants.APFHistoryStatus.UNABLE_TO_DISABLE.getStatusCode());
                }
                // All three rows are marked for update on both branches and saved together by the
                // single update call after the loop.
                dataObject.updateRow(aaauserRow);
                dataObject.updateRow(syncReviewReultsRow);
                dataObject.updateRow(apfUserSyncHistoryRow);
                reviewResultsCounter++;
            }
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "disabling users for size : " + reviewResultsCounter));
            // Each page is persisted with one update call before the next page is fetched.
            CommonUtil.getPersistence().update(dataObject);
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "completed disabling users for size : " + reviewResultsCounter));
            // Orchestration runs only when at least one user on this page was disabled; the
            // container name joins the UPDATE operation code and the batch number, such as code
            // plus "-2" for the second page.
            if (!userIdVsAttributes.isEmpty()) {
                String containerName = APFSyncUtil.createContainerForOrchestration(this.syncHistoryId, this.appConfigID, SyncConstants.APFSyncOperation.UPDATE.getOperationCode() + "-" + batchIndex);
                APFSyncUtil.triggerOrchestration(userIdVsAttributes, ApplicationConstants.APFEntityType.USER.getEntityTypeName(), containerName, refName, "SYNC_USER_UPDATE", this.appConfigID);
            }
            startIndex += 5000;
            batchIndex++;
        } while (dataObject.containsTable("APFSyncReviewResults"));
    }

    /**
     * Copies the user's last modified time and status from the user API into the target base
     * tables; if no user is found for the ZUID nothing is written.
     */
    private void handleAdditionalProps(Long zuid, Long aaauserId, Map<String, JSONObject> udToZDAttributeNameList, Properties zdProperties) {
        try {
            UserAPI userAPI = APFProductImplSasHandler.getUserAPI();
            User user = userAPI.getUserFromZUID(String.valueOf(zuid));

            Map<String, Object> zdAdditionalProps = new HashMap<>();
            if (user != null) {
                long lastModifiedTime = user.getLastModifiedTime();
                int userStatus = user.getUserStatus();
                zdAdditionalProps.put("LAST_UPDATED_TIME", lastModifiedTime);
                zdAdditionalProps.put("STATUS", userStatus);

                APFSyncHandler.updateUserInZDBaseTables(zdAdditionalProps, udToZDAttributeNameList, (Long) zdProperties.get("APP_CONFIG_ID"), aaauserId, SyncConstants.APFSyncOperation.UPDATE);
            }
        } catch (Exception e) {
            // Exceptions are logged at INFO and swallowed, so the caller's success result for the
            // user stands.
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId," Unable to update the additional propert  ies"),e);
        }
    }

    private boolean disableUser(Long zuid) {
        try {
            UserAPI userAPI = APFProductImplSasHandler.getUserAPI();
            // Passing false to activateUser disables the account; its boolean result decides
            // success or failure for the row.
            return userAPI.activateUser(zuid, false);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId," Unable to disable the user"),e);
            // Any exception counts as a failed disable, so that user's rows are marked failed
            // rather than aborting the page.
            return false;
        }
    }

    private void startDeletionProcess(SelectQuery reviewQuery) throws Exception {
        Properties zdProperties = APFSyncUtil.getAppConfigForZD();
        int startIndex = 1;
        boolean isTemplateInitiated = false;
        // The DELETE filter is ANDed once onto the caller's query before paging.
        reviewQuery.setCriteria(reviewQuery.getCriteria().and(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.DELETE.getOperationCode(), Criteria.EQUAL)));

        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "starts writing user Details For deletion"));


        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "SuccessFully Initiated Template Processor For deletion"));
        DataObject dataObject;
        do {
            reviewQuery.setRange(new Range(startIndex, 5000));
            dataObject = CommonUtil.getPersistence().get(reviewQuery);
            List<Row> syncReviewResultRows = DBUtil.getListOfRows(dataObject, "APFSyncReviewResults", null);
            // The delete executor is created once, on the first page that has review results.
            if (!syncReviewResultRows.isEmpty() && !isTemplateInitiated) {
                this.mgmtFwDeleteActionExecutor = new MgmtFwActionExecutor(this.appConfigID,
                        (Long) zdProperties.get("APP_CONFIG_ID"), this.appEntityID,
                        this.syncAdvSettings.getModificationTemplateId(), "SYNC_DELETE_USER",
                        "com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks.APFSyncUDUserEntityCallback", "SYNC_REQUEST_CALLBACK",
                        this.syncProcessId, SyncConstants.APFSyncMgmtTaskOperation.DELETE);
                isTemplateInitiated = true;

            }
            for (Row row : syncReviewResultRows) {
                // Finds the AaaUser row whose USER_ID equals the review result's
                // LINKED_UD_USER_ID; results with no such row are skipped.
                Criteria aaaUserIDCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), row.get("LINKED_UD_USER_ID"), Criteria.EQUAL);
                Row aaaUserRow = dataObject.getRow("AaaUser", aaaUserIDCrit);
                if (aaaUserRow != null) {
                    // Users are only gathered into the inherited selectedObjects here; this method
                    // deletes nothing.
                    this.selectedObjects.add((Long) aaaUserRow.get("USER_ID"));
                }
            }
            startIndex += 5000;
        } while (dataObject.containsTable("APFSyncReviewResults"));
        // Logs the size of selectedObjects after every page has been read.
        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "ends writing user Details For deletion for size : " + this.selectedObjects.size()));
    }
}
