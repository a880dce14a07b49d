/*
 * Static helpers for the GRC module, with no state of their own beyond the logger. Each adapter
 * getter asks ObjectFactory for the implementation registered under a fixed key and turns any
 * lookup or cast failure into an ADSException. The authorization checks go through the delegation
 * adapter, and the user-name, i18n and license lookups go through the product adapter, which is
 * resolved again on every call. The remaining methods format timestamps, directory and application
 * rows, and per-item API responses as JSON.
 */
package com.calvodex.ads.fw.grc.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.javax.util.ThrowingRunnable;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.grc.adapters.AccessTemplateAdapter;
import com.calvodex.ads.fw.grc.adapters.GRCAdminAuditAdapter;
import com.calvodex.ads.fw.grc.adapters.GRCDelegationAdapter;
import com.calvodex.ads.fw.grc.adapters.GRCProductAdapter;
import com.calvodex.ads.fw.grc.adapters.JITPolicyAdapter;
import com.calvodex.ads.fw.grc.api.transformer.GRCAPIResourceTransformer;
import com.calvodex.ads.fw.grc.exception.GRCError;
import com.calvodex.ads.fw.grc.export.ExportService;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.directory.client.APFDirectoryAPI;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GRCUtils {

    private static final Logger LOGGER = Logger.getLogger(GRCUtils.class.getName());

    /**
     * Returns the adapter's verdict as a boolean and never throws for a denial, unlike the
     * handleUserAuthorization overloads.
     */
    public static boolean handleUserAuthorizationCheck(String moduleName, String actionName) {
        GRCDelegationAdapter delegationAdapter = getGRCDelegationImpl();
        return delegationAdapter.isUserAuthorized(moduleName, actionName);
    }

    /**
     * A denied action ends the request with an UNAUTHORIZED_ACCESS ADSException.
     */
    public static void handleUserAuthorization(String moduleName, String actionName) {
        GRCDelegationAdapter delegationAdapter = getGRCDelegationImpl();
        if (!delegationAdapter.isUserAuthorized(moduleName, actionName)) {
            throw new ADSException(ADSInternalError.UNAUTHORIZED_ACCESS, "ads.common.error.unauthorized");
        }
    }

    /**
     * Passes if at least one action is authorized. Because of the short-circuit OR, once one check
     * succeeds the remaining actions are not queried. For example, with {"view","edit"} where only
     * "view" is allowed, "edit" is never checked. An empty array leaves the flag false and throws.
     */
    public static void handleUserAuthorization(String moduleName, String[] actionNames){
        boolean isUserAuthorized = false;
        GRCDelegationAdapter delegationAdapter = getGRCDelegationImpl();
        for(String actionName : actionNames) {
            isUserAuthorized = isUserAuthorized || delegationAdapter.isUserAuthorized(moduleName, actionName);
        }
        if (!isUserAuthorized) {
            throw new ADSException(ADSInternalError.UNAUTHORIZED_ACCESS, "ads.common.error.unauthorized");
        }
    }

    /**
     * Keys are action names and values are module names, so the pair is passed swapped into
     * isUserAuthorized(module, action). Since the map is keyed by action, each action can name
     * only one module. The same any-of rule applies: the first grant skips the rest, and an empty
     * map throws.
     */
    public static void handleUserAuthorization(Map<String, String> actionsVsModules){
        boolean isUserAuthorized = false;
        GRCDelegationAdapter delegationAdapter = getGRCDelegationImpl();
        for(Map.Entry<String, String> entry : actionsVsModules.entrySet()){
            isUserAuthorized = isUserAuthorized || delegationAdapter.isUserAuthorized(entry.getValue(), entry.getKey());
        }
        if (!isUserAuthorized) {
            throw new ADSException(ADSInternalError.UNAUTHORIZED_ACCESS, "ads.common.error.unauthorized");
        }
    }

    /**
     * The user name is run through translateI18N before it is stored as display_name. Any failure
     * in the lookup or translation is logged at SEVERE and yields an empty JSONObject instead of
     * an exception.
     */
    public static JSONObject getUserIdAndDisplayName(Long objectId) {
        try {
            JSONObject userDetails = new JSONObject();
            userDetails.put("id", objectId);
            userDetails.put("display_name", GRCUtils.translateI18N(getUserName(objectId)));
            return userDetails;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching user display name for objectId:: {0} :: {1}", new Object[]{objectId, e});
        }
        return new JSONObject();
    }

    public static String getUserIdentifier(String tableName) {
        return getGRCProductImpl().getUserIdentifier(tableName);
    }

    public static String getUserObjectId(Long userId) {
        return getGRCProductImpl().getUserObjectId(userId);
    }

    public static String getCurrentUserName() {
        return getGRCProductImpl().getCurrentUserName();
    }

    public static String getUserName(Long objectId) {
        return getGRCProductImpl().getUserName(objectId);
    }

    /**
     * The cast sits inside the try, so a registered class of the wrong type is also reported as an
     * ADSException.
     */
    public static GRCProductAdapter getGRCProductImpl() {
        try {
            GRCProductAdapter grcProductImpl = (GRCProductAdapter) ObjectFactory.getInstance().getImpl("GRC_PRODUCT_IMPL");
            return grcProductImpl;
        } catch (Exception e) {
            throw new ADSException("Error while getting GRCProductAdapter instance", e);
        }
    }

    /**
     * Resolves the product adapter and forwards the key and varargs params to it unchanged.
     */
    public static String translateI18N(String key, Object... params) {
        GRCProductAdapter grcProductImpl = getGRCProductImpl();
        return grcProductImpl.translateI18N(key, params);
    }

    public static GRCDelegationAdapter getGRCDelegationImpl() {
        try {
            GRCDelegationAdapter grcDelegationAdapter = (GRCDelegationAdapter) ObjectFactory.getInstance().getImpl("GRC_DELEGATION_IMPL");
            return grcDelegationAdapter;
        } catch (Exception e) {
            throw new ADSException("Error while getting the GRCDelegationAdapter instance", e);
        }
    }
    
    /**
     * Same lookup-and-wrap pattern as getGRCProductImpl, under the key GRC_ACT_IMPL_CLASS.
     */
    public static AccessTemplateAdapter getAccessTemplateAdapter() {
        try {
            AccessTemplateAdapter accessTemplateAdapter = (AccessTemplateAdapter)ObjectFactory.getInstance().getImpl("GRC_ACT_IMPL_CLASS");
            return accessTemplateAdapter;
        }
        catch (Exception e) {
            throw new ADSException("Error while getting the AccessTemplateAdapter instance", e);
        }
    }
    
    /**
     * Same pattern, resolved under GRC_JIT_IMPL_CLASS.
     */
    public static JITPolicyAdapter getJITPolicyAdapter() {
        try {
            JITPolicyAdapter jitPolicyAdapter = (JITPolicyAdapter)ObjectFactory.getInstance().getImpl("GRC_JIT_IMPL_CLASS");
            return jitPolicyAdapter;
        }
        catch (Exception e) {
            throw new ADSException("Error while getting the JITPolicyAdapter instance", e);
        }
    }

    /**
     * Same pattern, resolved under GRC_EXPORT_SERVICE_IMPL_CLASS.
     */
    public static ExportService getGRCExportService() {
        try {
            ExportService exportService = (ExportService) ObjectFactory.getInstance().getImpl("GRC_EXPORT_SERVICE_IMPL_CLASS");
            return exportService;
        } catch (Exception e) {
            throw new ADSException("Error while getting the GRCExportService instance", e);
        }
    }

    public static APIResourceField getAPIResourceField(String entityName, String fieldName){
        return GRCAPIResourceTransformer.getInstance().getFieldFromFieldName(entityName, fieldName);
    }

    /**
     * Same pattern, resolved under GRC_ADMIN_AUDIT_IMPL.
     */
    public static GRCAdminAuditAdapter getGRCAdminAuditImpl() {
        try {
            GRCAdminAuditAdapter gRCAdminAuditAdapter = (GRCAdminAuditAdapter)ObjectFactory.getInstance().getImpl("GRC_ADMIN_AUDIT_IMPL");
            return gRCAdminAuditAdapter;
        } catch (Exception e) {
            throw new ADSException("Error while getting the GRCAdminAuditAdapter instance", e);
        }
    }

    /**
     * Every requested column must appear in validColumns. The first one that does not throws
     * INVALID_SELECT_COLUMNS, and an empty selection passes.
     */
    public static void validateRequestColumns(String[] selectColumns, HashSet<String> validColumns){
        for(String selectColumn : selectColumns){
            if(!validColumns.contains(selectColumn)){
                throw new ADSException(GRCError.INVALID_SELECT_COLUMNS, GRCError.INVALID_SELECT_COLUMNS.getDetailMessage());
            }
        }
    }

    /**
     * A null Criteria fetches every APFApplications row. The result suits
     * getFormattedDirectoriesDetails, which looks up application rows in the DataObject it is
     * given.
     */
    public static DataObject getApplicationsDO(){
        try {
            return CommonUtil.getPersistence().get("APFApplications", (Criteria) null);
        } catch (DataAccessException e){
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * The XXX pattern letter writes the offset as, for example, +05:30, or as Z when the offset is
     * zero. The zone is the current user's zone from PersonalizeUtil.
     */
    public static String convertTimestampToRESTFormat(Long timestamp){
        return PersonalizeUtil.convertDateToTimeZone(timestamp, "yyyy-MM-dd'T'HH:mm:ssXXX", PersonalizeUtil.getTimeZone());
    }

    /**
     * Same format as the overload above, but with the caller's zone instead of the user's.
     */
    public static String convertTimestampToRESTFormat(Long timestamp, String timezone){
        return PersonalizeUtil.convertDateToTimeZone(timestamp, "yyyy-MM-dd'T'HH:mm:ssXXX", timezone);
    }

    /**
     * For each config row, the matching APFApplications row is found by APP_ID in dataObject. That
     * DataObject must therefore already hold those application rows. Output order follows the
     * iterator.
     */
    public static JSONArray getFormattedDirectoriesDetails(Iterator<Row> appConfigRows, DataObject dataObject) throws DataAccessException {
        JSONArray directoriesArray = new JSONArray();
        while (appConfigRows.hasNext()) {
            Row appConfigRow = appConfigRows.next();
            Long appID = appConfigRow.getLong("APP_ID");
            // 0 is the equality comparator
            Row appRow = dataObject.getRow("APFApplications", new Criteria(
                    Column.getColumn("APFApplications", "APP_ID"), appID, 0
            ));
            directoriesArray.put(APFDirectoryAPI.getFormattedAppConfigDetails(appConfigRow, appRow));
        }
        return directoriesArray;
    }

    /**
     * Only delegates the license check for moduleName to the product adapter; nothing is returned
     * here.
     */
    public static void isModuleLicensed(String moduleName){
        GRCProductAdapter grcProductAdapter = getGRCProductImpl();
        grcProductAdapter.isModuleLicensed(moduleName);
    }

    /**
     * Null or empty input gives "-". The instant is shifted into userTimeZone before formatting: a
     * value at 10:00 with offset Z, formatted with HH:mm in Asia/Kolkata, gives 15:30. A bad
     * input, pattern or zone is logged at FINE and the input string is returned unchanged.
     */
    public static String formatISODateTime(String isoDateTime, String userFormat, String userTimeZone){
        if(isoDateTime == null || isoDateTime.isEmpty()){
            return "-";
        }

        try {
            // OffsetDateTime.parse needs an explicit offset, so a local date-time string without
            // one falls into the catch.
            OffsetDateTime odt = OffsetDateTime.parse(isoDateTime);

            DateTimeFormatter outputFormat =
                    DateTimeFormatter.ofPattern(userFormat)
                            .withZone(ZoneId.of(userTimeZone));

            return outputFormat.format(odt);

        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Failed to parse ISO datetime: {0}", new Object[]{isoDateTime});
            return isoDateTime;
        }
    }

    /**
     * Lets lambdas that throw the checked DataAccessException run where only unchecked exceptions
     * are allowed. They are rewrapped as DATA_ACCESS_EXCEPTION, and runtime exceptions pass
     * through untouched.
     */
    public static void throwADSExceptionIfDAEOccurs(ThrowingRunnable<DataAccessException> runnable){
        try{
            runnable.run();
        } catch(DataAccessException e){
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * The ids go through String.valueOf, so a null APP_ID or APP_CONFIG_ID becomes the text "null"
     * rather than a JSON null.
     */
    public static JSONObject getFormattedDirectoryDetails(Row applicationRow, Row appConfigRow) {
        JSONObject applicationService = new JSONObject()
                .put("id", String.valueOf(applicationRow.get("APP_ID")))
                .put("name", applicationRow.get("DISPLAY_NAME"))
                .put("serviceName", applicationRow.get("APP_NAME"))
                .put("logo", applicationRow.get("LOGO_CLASS"));

        JSONObject directory = new JSONObject()
                .put("id", String.valueOf(appConfigRow.get("APP_CONFIG_ID")))
                .put("applicationName", appConfigRow.get("APP_CONFIG_NAME"))
                .put("applicationService", applicationService);

        return directory;
    }

    /**
     * Builds one entry of a bulk response. Success carries only the id and status 204. If isError
     * is true but exception is null or not an Exception, only the id is returned, with no status
     * or error.
     */
    public static JSONObject handleAPIArrayResponse(boolean isError, Long id, Object exception) {
        JSONObject responseJson = new JSONObject();
        responseJson.put("id", id);
        
        if (!isError) {
            responseJson.put("status", 204);
            return responseJson;
        }
        
        // Handle exception response
        if (exception instanceof ADSException) {
            ADSException adsException = (ADSException) exception;
            JSONObject errorJSON = new JSONObject();
            errorJSON.put("code", adsException.getErrorObj().getCode());
            errorJSON.put("title", adsException.getErrorObj().getTitle());
            // The exception's detail message is used as the i18n key for the translated detail.
            errorJSON.put("detail", GRCUtils.translateI18N(adsException.getDetailMessage()));
            responseJson.put("error", errorJSON);
            responseJson.put("status", adsException.getErrorObj().getStatus());
        } else if (exception instanceof Exception) {
            JSONObject errorJSON = new JSONObject();
            errorJSON.put("code", ADSInternalError.INTERNAL_ERROR.getCode());
            errorJSON.put("title", ADSInternalError.INTERNAL_ERROR.getTitle());
            errorJSON.put("detail", GRCUtils.translateI18N(ADSInternalError.INTERNAL_ERROR.getTitle()));
            responseJson.put("error", errorJSON);
            responseJson.put("status", ADSInternalError.INTERNAL_ERROR.getStatus());
        }
        return responseJson;
    }

}
