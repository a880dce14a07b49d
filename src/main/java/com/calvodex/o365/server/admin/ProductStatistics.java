/*
 * Builds an HTML diagnostics report covering job queues and Exchange sessions, tenant object and
 * audit counts, Elasticsearch index health and disk use, CPU and memory trends, and
 * data-collection history, then writes it to the log and returns it. printStatistics is the main
 * entry. It first turns the comma-separated LOG_TYPES value into keys on the parameters object. It
 * then asks each Feature whether its section is wanted and calls the matching print method, and
 * every one of them appends to one shared StringBuilder. Tenant figures are first fetched into
 * TenantDetails holders by the update methods and only then rendered by the table printers, so
 * that order must be kept. Most sections catch and log their own exceptions, so a failing source
 * leaves its partial HTML in place and later sections still run.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.management.AutomationMgmtTask;
import com.calvodex.o365.server.management.ManagementTask;
import com.calvodex.o365.server.management.ManagementThreadPool;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import okhttp3.ResponseBody;

import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.ParsedStats;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds only static methods and nested types. The state of one run is the StringBuilder and the
 * parameters object, both passed down through every call.
 */
public class ProductStatistics {

    /**
     * Category codes stored in TenantStatistics.type. objectType marks directory counts. Each of
     * the azure, exchange, sharepoint, teams and other codes has its own Feature switch. The plain
     * auditType code has no switch of its own.
     */
    private static int objectType = 1;
    private static int auditType = 2;
    private static int azureAuditType = 3;
    private static int exchangeAuditType = 4;
    private static int sharePointAuditType = 5;
    private static int teamsAuditType = 6;
    private static int otherAuditType = 7;

    /**
     * Decide how an entry is fetched: graph-type entries go into one batch in
     * updateObjectStatistics, and exchange-type entries are posted one by one in
     * updateAuditStatistics.
     */
    private static int graphAPIType = 1;
    private static int exchangeAPIType = 2;

    /**
     * Values of Feature.type. A DEFAULT feature is turned on by the ALL key as well as by its own
     * name. A CUSTOM feature is turned on only by its own name, or, for the audit subsets, by
     * ALL_AUDIT_STATISTICS.
     */
    public static final int DEFAULT = 1;
    public static final int CUSTOM = 2;

    /**
     * Report sections that can be requested. Each constant name doubles as a key in the parameters
     * object, and the presence of that key, usually set by printStatistics from LOG_TYPES, is what
     * turns the section on.
     */
    enum Feature {
        ALL(1), JOB(1), QUEUE(2),
        ES_HEALTH(1), ES_SIZE(1),
        CPU(1), MEMORY(1),
        OBJECT_STATISTICS(2), ALL_AUDIT_STATISTICS(2), AUDIT_STATISTICS(2),
        AZURE_AUDIT_STATISTICS(2), EXCHANGE_AUDIT_STATISTICS(2), TEAMS_AUDIT_STATISTICS(2), SHAREPOINT_AUDIT_STATISTICS(2), OTHER_AUDIT_STATISTICS(2),
        ALL_COLLECTION_SUMMARY(2), ALL_FAILED_COLLECTION_SUMMARY(2), REPORT_COLLECTION_SUMMARY(2), FAILED_REPORT_COLLECTION_SUMMARY(2),
        AUDIT_COLLECTION_SUMMARY(2), FAILED_AUDIT_COLLECTION_SUMMARY(2), MANAGEMENT_EXECUTION_SUMMARY(2), FAILED_MANAGEMENT_EXECUTION_SUMMARY(2);

        /**
         * Either DEFAULT or CUSTOM. Read by isAllowed and by the ALL expansion in printStatistics.
         */
        private int type;

        Feature(int type) {
            this.type = type;
        }

        /**
         * Tests key presence only, through has(), so a key whose value is false still counts as
         * requested. parameters must not be null.
         */
        public boolean isAllowed(JSONObject parameters) {
            boolean allowed = true;
            switch (this) {
                case AUDIT_STATISTICS:
                case AZURE_AUDIT_STATISTICS:
                case EXCHANGE_AUDIT_STATISTICS:
                case TEAMS_AUDIT_STATISTICS:
                case SHAREPOINT_AUDIT_STATISTICS:
                case OTHER_AUDIT_STATISTICS:
                    // Audit subsets accept their own key or the ALL_AUDIT_STATISTICS key. The ALL
                    // key is not checked for them.
                    allowed = parameters.has(name()) || parameters.has(ALL_AUDIT_STATISTICS.name());
                    break;
                case JOB:
                    // JOB is also on when parameters holds exactly one key of any name. Example: a
                    // LOG_TYPES value naming only an unknown feature adds no key, so the object
                    // keeps its single key and the job section is still printed. LOG_TYPES of
                    // QUEUE adds a second key, so this rule no longer applies.
                    allowed = (parameters.has(name()) || (type == DEFAULT && parameters.has(Feature.ALL.name())) || parameters.length() == 1);
                    break;
                default:
                    // Every other feature, including ALL_AUDIT_STATISTICS and the collection
                    // summaries, needs its own key, or the ALL key when it is DEFAULT. Example:
                    // with only ALL set, CPU is on but OBJECT_STATISTICS is off.
                    allowed = parameters.has(name()) || (type == DEFAULT && parameters.has(Feature.ALL.name()));
                    break;
            }
            return allowed;
        }

        /**
         * The result does not depend on the constant it is called on. It is true when the
         * all-audit key or any single audit-group key passes isAllowed. Callers reach it through
         * AUDIT_STATISTICS and ALL_AUDIT_STATISTICS, with the same result either way.
         */
        public boolean isAnyAuditAllowed(JSONObject parameters) {
            return ALL_AUDIT_STATISTICS.isAllowed(parameters) || AUDIT_STATISTICS.isAllowed(parameters)
                    || AZURE_AUDIT_STATISTICS.isAllowed(parameters) || EXCHANGE_AUDIT_STATISTICS.isAllowed(parameters)
                    || TEAMS_AUDIT_STATISTICS.isAllowed(parameters) || SHAREPOINT_AUDIT_STATISTICS.isAllowed(parameters)
                    || OTHER_AUDIT_STATISTICS.isAllowed(parameters);
        }

        /**
         * True when any of the eight collection-summary sections is requested.
         * printCollectionPerformanceSummary then tests each section again to choose which tables
         * to print.
         */
        public static boolean isAnyCollectionSummaryAllowed(JSONObject parameters) {
            return
                    ALL_COLLECTION_SUMMARY.isAllowed(parameters)
                            || ALL_FAILED_COLLECTION_SUMMARY.isAllowed(parameters)
                            || REPORT_COLLECTION_SUMMARY.isAllowed(parameters)
                            || FAILED_REPORT_COLLECTION_SUMMARY.isAllowed(parameters)
                            || AUDIT_COLLECTION_SUMMARY.isAllowed(parameters)
                            || FAILED_AUDIT_COLLECTION_SUMMARY.isAllowed(parameters)
                            || MANAGEMENT_EXECUTION_SUMMARY.isAllowed(parameters)
                            || FAILED_MANAGEMENT_EXECUTION_SUMMARY.isAllowed(parameters)
                    ;
        }

        /**
         * Compares without regard to case against every constant name and filters the LOG_TYPES
         * tokens. A null argument yields false, because equalsIgnoreCase(null) is false.
         */
        public static boolean isValid(String featureName) {
            for (Feature feature : values()) {
                if (feature.name().equalsIgnoreCase(featureName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One measurable per tenant, made of a column label, a category code and an API kind. Graph
     * entries also carry a relative request URL, sent inside a batch, and exchange entries carry a
     * JSON cmdlet payload template. The constant name is both the batch sub-request id and the key
     * under which TenantDetails stores the result.
     */
    enum TenantStatistics {
        /**
         * Not a $count call. updateObjectStatistics reads directorySizeQuota.used from the first
         * element of the response's value array.
         */
        DIRECTORY_OBJECTS("Objects", objectType, graphAPIType, "/organization/?$select=directorySizeQuota", null),
        USERS("Users", objectType, graphAPIType, "/users/$count", null),
        CONTACTS("Contacts", objectType, graphAPIType, "/contacts/$count", null),
        APPLICATIONS("Applications", objectType, graphAPIType, "/applications/$count", null),
        DEVICES("Devices", objectType, graphAPIType, "/devices/$count", null),
        GROUPS("Groups", objectType, graphAPIType, "/groups/$count", null),
        /**
         * The group entries count the same collection under different $filter expressions. One
         * group can therefore appear in several columns, for example both Groups and Cloud Groups.
         */
        M365_GROUPS("M365 Groups", objectType, graphAPIType, "/groups/$count?$filter=(groupTypes/any(t:t eq 'unified'))", null),
        DISTRIBUTION_GROUPS("Distribution Groups", objectType, graphAPIType, "/groups/$count?$filter=((not groupTypes/any(t:t eq 'unified')) and mailEnabled eq true and securityEnabled eq false)", null),
        SECURITY_GROUPS("Security Groups", objectType, graphAPIType, "/groups/$count?$filter=(mailEnabled eq false and securityEnabled eq true)", null),
        MAIL_ENABLED_SECURITY_GROUPS("Mail-Enabled Security Groups", objectType, graphAPIType, "/groups/$count?$filter=((not groupTypes/any(t:t eq 'unified')) and mailEnabled eq true and securityEnabled eq true)", null),
        CLOUD_GROUPS("Cloud Groups", objectType, graphAPIType, "/groups/$count?$filter=(onPremisesSyncEnabled ne true)", null),
        ONPREMISE_GROUPS("Onpremise Groups", objectType, graphAPIType, "/groups/$count?$filter=(onPremisesSyncEnabled eq true)", null),
        DYNAMIC_GROUPS("Dynamic Groups", objectType, graphAPIType, "/groups/$count?$filter=(groupTypes/any(c:c+eq+'DynamicMembership'))", null),
        ADMINISTRATIVE_UNITS("Administrative Units", objectType, graphAPIType, "/directory/administrativeUnits/$count", null),
        /**
         * Audit entries carry %startDate% and %endDate% placeholders, which updateAuditStatistics
         * fills for each run. This entry and the mail trace entry use the plain auditType code,
         * which no branch of isAllowed tests, so they are fetched whenever audit statistics run.
         */
        UNIFIED_LOGS("Unified Logs", auditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\"}}}"),
        /**
         * The only entry whose result rows are summed by MessageCount instead of being read from a
         * ResultCount.
         */
        MAIL_TRACE_AUDIT_LOGS("Mail Trace", auditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Get-MailFlowStatusReport\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"EndDate\":\"%endDate%\"}}}"),
        AZURE_LOGS("Azure Active Directory", azureAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"AzureActiveDirectory\"}}}"),
        AZURE_STS_LOGS("Azure Active Directory StsLogon", azureAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"AzureActiveDirectoryStsLogon\"}}}"),
        COMPLIANCE_DLP_EXCHANGE_LOGS("Compliance DLP Exchange", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ComplianceDLPExchange\"}}}"),
        COMPLIANCE_DLP_SHAREPOINT_LOGS("Compliance DLP SharePoint", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ComplianceDLPSharePoint\"}}}"),
        DATA_SECURITY_CMDLET_LOGS("Data Center Security Cmdlet", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"DataCenterSecurityCmdlet\"}}}"),
        DISCOVERY_LOGS("Discovery", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"Discovery\"}}}"),
        EXCHANGE_ITEM_LOGS("Exchange Item", exchangeAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ExchangeItem\"}}}"),
        EXCHANGE_ITEM_AGGREGATED_LOGS("Exchange Item Aggregated", exchangeAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ExchangeItemAggregated\"}}}"),
        EXCHANGE_ITEM_GROUP_LOGS("Exchange Item Group", exchangeAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ExchangeItemGroup\"}}}"),
        EXCHANGE_ADMIN_LOGS("Exchange Admin", exchangeAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"ExchangeAdmin\"}}}"),
        MICROSOFT_FLOW_LOGS("Microsoft Flow", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"MicrosoftFlow\"}}}"),
        MICROSOFT_FORMS_LOGS("Microsoft Forms", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"MicrosoftForms\"}}}"),
        MICROSOFT_STREAM_LOGS("Microsoft Stream", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"MicrosoftStream\"}}}"),
        MICROSOFT_TEAMS_LOGS("Microsoft Teams", teamsAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"MicrosoftTeams\"}}}"),
        ONEDRIVE_LOGS("OneDrive", sharePointAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"OneDrive\"}}}"),
        POWER_APPS_APP("Power AppsApp", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"PowerAppsApp\"}}}"),
        POWERBI_AUDIT_LOGS("PowerBI Audit", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"PowerBIAudit\"}}}"),
        SECURITY_COMPLIANCE_CENTER_EOP_CMDLET_LOGS("Security Compliance Center EOP Cmdlet", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SecurityComplianceCenterEOPCmdlet\"}}}"),
        SENSITIVITY_LABEL_ACTION_LOGS("Sensitivity Label Action", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SensitivityLabelAction\"}}}"),
        SENSITIVITY_LABELED_FILE_ACTION_LOGS("Sensitivity Labeled File Action", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SensitivityLabeledFileAction\"}}}"),
        SENSITIVITY_LABEL_POLICY_MATCH_LOGS("Sensitivity Label Policy Match", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SensitivityLabelPolicyMatch\"}}}"),
        SHAREPOINT_LOGS("SharePoint", sharePointAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePoint\"}}}"),
        SHAREPOINT_COMMENT_OPERATION_LOGS("SharePoint Comment Operation", sharePointAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointCommentOperation\"}}}"),
        SHAREPOINT_CONTENT_TYPE_OPERATION_LOGS("SharePoint ContentType Operation", sharePointAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointContentTypeOperation\"}}}"),
        SHAREPOINT_FIELD_OPERATION_LOGS("SharePoint Field Operation", sharePointAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointFieldOperation\"}}}"),
        SHAREPOINT_FILE_OPERATION_LOGS("SharePoint File Operation", sharePointAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointFileOperation\"}}}"),
        SHAREPOINT_LIST_ITEM_OPERATION_LOGS("SharePoint List Item Operation", sharePointAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointListItemOperation\"}}}"),
        SHAREPOINT_LIST_OPERATION_LOGS("SharePoint List Operation", sharePointAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointListOperation\"}}}"),
        SHAREPOINT_SHARING_OPERATION_LOGS("SharePoint Sharing Operation", sharePointAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"SharePointSharingOperation\"}}}"),
        YAMMER_LOGS("Yammer", otherAuditType, exchangeAPIType, null,
                "{\"CmdletInput\":{\"CmdletName\":\"Search-UnifiedAuditLog\",\"Parameters\":{\"StartDate\":\"%startDate%\",\"ResultSize\":1,\"EndDate\":\"%endDate%\",\"RecordType\":\"Yammer\"}}}");

        /**
         * Filled once by the static block below. Their order is declaration order, which sets the
         * column order of the printed tables and the order of the batch sub-requests.
         */
        static List<TenantStatistics> objectStatisticsTypes = new ArrayList<>();
        static List<TenantStatistics> auditStatisticsTypes = new ArrayList<>();
        static List<TenantStatistics> graphAPITypes = new ArrayList<>();
        static List<TenantStatistics> exchangeAPITypes = new ArrayList<>();

        static {
            // The static block runs after every constant has been constructed, so values() is
            // complete. Each constant lands in exactly one of the two category lists and exactly
            // one of the two API lists. With the constants above, objectStatisticsTypes and
            // graphAPITypes hold the same fourteen entries.
            for (TenantStatistics statistics : values()) {
                if (statistics.type == objectType) {
                    objectStatisticsTypes.add(statistics);
                }
                // Every code other than objectType counts as audit, so all exchange-side entries
                // appear in the audit tables.
                if (statistics.type == auditType
                        || statistics.type == azureAuditType
                        || statistics.type == exchangeAuditType
                        || statistics.type == teamsAuditType
                        || statistics.type == sharePointAuditType
                        || statistics.type == otherAuditType
                ) {
                    auditStatisticsTypes.add(statistics);
                }
                if (statistics.apiType == graphAPIType) {
                    graphAPITypes.add(statistics);
                } else if (statistics.apiType == exchangeAPIType) {
                    exchangeAPITypes.add(statistics);
                }
            }
        }

        private String displayName;
        private int apiType;
        private int type;
        /**
         * url is null for exchange entries and payload is null for graph entries. Each update
         * method reads only the field that matches the API list it walks.
         */
        private String url;
        private String payload;

        /**
         * Arguments come as the category code followed by the API kind, and every constant above
         * passes them in that order.
         */
        TenantStatistics(String displayName, int type, int apiType, String url, String payLoad) {
            this.displayName = displayName;
            this.type = type;
            this.apiType = apiType;
            this.url = url;
            this.payload = payLoad;
        }

        /**
         * Reads boolean values with optBoolean, unlike Feature.isAllowed, which only checks that a
         * key is present. A switch that is present but false is therefore off here.
         * ALL_AUDIT_STATISTICS overrides everything; otherwise the entry's own group switch
         * decides. Object entries and plain-audit entries match no branch and stay allowed.
         */
        public boolean isAllowed(JSONObject parameters) {
            boolean allowed = true;
            if (parameters.optBoolean(Feature.ALL_AUDIT_STATISTICS.name())) {
                allowed = true;
            } else if (this.type == azureAuditType) {
                allowed = parameters.optBoolean(Feature.AZURE_AUDIT_STATISTICS.name());
            } else if (this.type == exchangeAuditType) {
                allowed = parameters.optBoolean(Feature.EXCHANGE_AUDIT_STATISTICS.name());
            } else if (this.type == teamsAuditType) {
                allowed = parameters.optBoolean(Feature.TEAMS_AUDIT_STATISTICS.name());
            } else if (this.type == sharePointAuditType) {
                allowed = parameters.optBoolean(Feature.SHAREPOINT_AUDIT_STATISTICS.name());
            } else if (this.type == otherAuditType) {
                allowed = parameters.optBoolean(Feature.OTHER_AUDIT_STATISTICS.name());
            }
            return allowed;
        }
    }

    /**
     * Per-tenant holder. updateObjectStatistics and updateAuditStatistics fill it, and the table
     * printers read it. Entries are keyed by TenantStatistics constant name.
     */
    static class TenantDetails {
        long accountId;
        String name;
        /**
         * Parsed counts are stored as Long. The exception is the Integer 0 that
         * updateAuditStatistics stores for an empty audit result.
         */
        Map<String, Object> values = new HashMap<>();

        TenantDetails(long accountId, String name) {
            this.accountId = accountId;
            this.name = name;
        }

        public void setValue(String key, Object value) {
            this.values.put(key, value);
        }

        /**
         * A missing key prints as '-', so a statistic whose fetch failed or was skipped shows a
         * dash instead of a number.
         */
        public Object getValue(String key) {
            return values.getOrDefault(key, "-");
        }
    }

    /**
     * Expands LOG_TYPES into keys, then runs the sections in a fixed order: jobs, tenant
     * environment, Elasticsearch, performance, collection summary. All output goes into one
     * builder, which is logged and returned. The parameters object is changed in place, so the
     * caller sees the added keys.
     */
    public static StringBuilder printStatistics(JSONObject parameters) {

        // Example: LOG_TYPES of JOB,ES_SIZE adds JOB=true and ES_SIZE=true. Tokens are split on
        // commas only and are not trimmed. Each is stored with the spelling given, while the later
        // checks look up exact constant names, so tokens have to match those names exactly to take
        // effect.
        if (parameters.has("LOG_TYPES")) {
            String logTypes = parameters.getString("LOG_TYPES");
            String[] types = logTypes.split(",");

            for (String type : types) {
                if (Feature.isValid(type)) {
                    parameters.put(type, true);
                }
                // ALL sets the key of every DEFAULT feature: ALL, JOB, ES_HEALTH, ES_SIZE, CPU and
                // MEMORY. CUSTOM features still have to be named.
                if (type.equalsIgnoreCase(Feature.ALL.name())) {
                    for (Feature feature : Feature.values()) {
                        if (feature.type == DEFAULT) {
                            parameters.put(feature.name(), true);
                        }
                    }
                }
            }
        }

        StringBuilder stringBuilder = new StringBuilder();

        // The hide class keeps the raw-millisecond and duplicate columns of the collection summary
        // out of the rendered page. Those values stay in the markup.
        stringBuilder.append("<style>table, th, td {border:1px solid black;border-collapse: collapse;text-align:left;padding:0px 5px;} th.hide, td.hide {display:none}</style>");

        stringBuilder.append("<div style=\"text-align:right\"><b>Generated On</b> : ").append(new Date()).append("</div>");

        // Each test here is an either/or. The called method checks again to decide which of its
        // parts to print.
        if (Feature.JOB.isAllowed(parameters) || Feature.QUEUE.isAllowed(parameters)) {
            printJobStatistics(stringBuilder, parameters);
        }

        // Called through AUDIT_STATISTICS, but isAnyAuditAllowed gives the same answer for any
        // constant.
        if (Feature.OBJECT_STATISTICS.isAllowed(parameters) || Feature.AUDIT_STATISTICS.isAnyAuditAllowed(parameters)) {
            printEnvironmentStatistics(stringBuilder, parameters);
        }

        if (Feature.ES_HEALTH.isAllowed(parameters) || Feature.ES_SIZE.isAllowed(parameters)) {
            printElasticsearchStatistics(stringBuilder, parameters);
        }

        if (Feature.CPU.isAllowed(parameters) || Feature.MEMORY.isAllowed(parameters)) {
            printPerformanceStatistics(stringBuilder, parameters);
        }

        if (Feature.isAnyCollectionSummaryAllowed(parameters)) {
            printCollectionPerformanceSummary(stringBuilder, parameters);
        }

        // The same HTML goes to the log with &nbsp; replaced by plain spaces. The returned builder
        // keeps the entity.
        CommonConstants.customLogger.info(stringBuilder.toString().replace("&nbsp;", " "));
        return stringBuilder;
    }

    /**
     * Builds a text block, with \n separators inside the HTML, from status strings and flags of
     * the report and management pools, profile and report listeners, alerts and archiving. This
     * method has no exception handling, so a throwing call here propagates out of printStatistics
     * before the later sections run.
     */
    private static void printJobStatistics(StringBuilder stringBuilder, JSONObject parameters) {
        // Session info goes to the log first, for every job or queue request, before either flag
        // is checked.
        O365CredentialProvider.logSessionInfo(true);
        stringBuilder.append("<b>Job Statistics : </b>");

        if (Feature.QUEUE.isAllowed(parameters)) {
            stringBuilder.append("\nQueue Info ::").append(NativeExecutionQueue.getQueueInfo());
        }
        // The Exchange session table belongs to the JOB output only. A request for QUEUE alone
        // does not print it.
        if (Feature.JOB.isAllowed(parameters)) {
            stringBuilder.append("\nReports collecting data ::").append(ReportsThreadPool.getRunningReports());
            stringBuilder.append("\nReports in queue ::").append(AbstractListener.getRunningReportString());
            stringBuilder.append("\nTasks executing ::").append(ManagementThreadPool.getRunningTasks(true));
            stringBuilder.append("\nTasks in queue ::").append(ManagementThreadPool.getRunningTasks(false));
            stringBuilder.append("\nProfiles collecting data ::").append(com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesCollectingData());
            stringBuilder.append("\nProfiles in queue ::").append(com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesInQueue());
            stringBuilder.append("\nReport Status :: ")
                    .append("isArchiveSupportedReportsRunning - ").append(ReportsThreadPool.isArchiveSupportedReportsRunning());
            stringBuilder.append("\nProfile Status :: ")
                    .append("isAuditCollectingData - ").append(com.calvodex.o365.server.profiles.listener.AbstractListener.isAuditCollectingData());
            stringBuilder.append("\nAlert Status :: ")
                    .append("isAlertRunning - ").append(AlertListener.isAlertRunning);
            stringBuilder.append("\nArchiving Status :: ")
                    .append("isArchiveWaitingForNativeQueue - ").append(ArchiveUtil.isArchiveWaitingForNativeQueue)
                    .append(" ; ").append("isMigratingData - ").append(ArchiveUtil.isMigratingData)
                    .append(" ; ").append("isDataArchiveInProgress - ").append(ArchiveUtil.isDataArchiveInProgress())
                    .append(" ; ").append("isArchiveToFileInProgress - ").append(ArchiveUtil.isArchiveToFileInProgress())
                    .append(" ; ").append("isESDataDeletionInProgress - ").append(ESDataDeletionHandler.isDeleteRunning());
            printExchangeSessionStatistics(stringBuilder, parameters);
        }
    }

    /**
     * Counts, per account, the queued reports, management tasks and profiles whose first required
     * session is EXCHANGE and whose runningStatus is 0. It then prints one row per account known
     * to the credential provider, showing occupied against maximum Exchange sessions and each
     * count against its module limit.
     */
    private static void printExchangeSessionStatistics(StringBuilder stringBuilder, JSONObject parameters) {
        try {
            HashMap<Long, Long> accountVsRunningExchangeReports = new HashMap<>();
            List<ReportsThreadPool.Report> reports = ReportsThreadPool.getQueue();
            for (ReportsThreadPool.Report report : reports) {
                // Only the first element of requiredSessions is tested, so an item that lists
                // Exchange later is not counted. Example: two such reports for account 5 leave the
                // map as {5=2}.
                if (report.requiredSessions != null && report.requiredSessions.length > 0 && report.requiredSessions[0] == O365SessionHandler.SessionType.EXCHANGE && report.runningStatus == 0) {
                    if (accountVsRunningExchangeReports.containsKey(report.accountId)) {
                        accountVsRunningExchangeReports.put(report.accountId, accountVsRunningExchangeReports.get(report.accountId) + 1);
                    } else {
                        accountVsRunningExchangeReports.put(report.accountId, 1L);
                    }
                }
            }

            HashMap<Long, Long> accountVsRunningExchangeTasks = new HashMap<>();
            List<QueueObject> tasks = ManagementThreadPool.getQueue();
            for (QueueObject task : tasks) {
                if (task.requiredSessions != null && task.requiredSessions.length > 0 && task.requiredSessions[0] == O365SessionHandler.SessionType.EXCHANGE && task.runningStatus == 0) {
                    // Queue items are read either as ManagementTask, whose account comes from its
                    // job, or as AutomationMgmtTask. Any other type throws ClassCastException, and
                    // the catch below ends the section.
                    long accountId = task instanceof ManagementTask ? ((ManagementTask) task).managementJob.getAccountId() : ((AutomationMgmtTask) task).o365AccountId;
                    if (accountVsRunningExchangeTasks.containsKey(accountId)) {
                        accountVsRunningExchangeTasks.put(accountId, accountVsRunningExchangeTasks.get(accountId) + 1);
                    } else {
                        accountVsRunningExchangeTasks.put(accountId, 1L);
                    }
                }
            }

            HashMap<Long, Long> accountVsRunningExchangeProfiles = new HashMap<>();
            List<ProfilesTaskPool.Profile> profiles = ProfilesTaskPool.getQueue();
            for (ProfilesTaskPool.Profile profile : profiles) {
                if (profile.requiredSessions != null && profile.requiredSessions.length > 0 && profile.requiredSessions[0] == O365SessionHandler.SessionType.EXCHANGE && profile.runningStatus == 0) {
                    if (accountVsRunningExchangeProfiles.containsKey(profile.accountId)) {
                        accountVsRunningExchangeProfiles.put(profile.accountId, accountVsRunningExchangeProfiles.get(profile.accountId) + 1);
                    } else {
                        accountVsRunningExchangeProfiles.put(profile.accountId, 1L);
                    }
                }
            }

            // Rows come from this map. An account with queued items but no credential entry gets
            // no row, and an account with credentials but nothing queued shows zeros.
            ConcurrentHashMap<Long, O365CredentialProvider.O365Credential> accountIdVsCreds = O365CredentialProvider.getAccountIdVsCreds();

            stringBuilder.append("\n<b>Exchange Session Status :</b> \n");
            stringBuilder.append("<table><tr><th>Tenant</th><th>Account Id</th><th>Overall</th><th>Report</th><th>Management</th><th>Audit</th></tr>");
            for (Long accountId : accountIdVsCreds.keySet()) {
                O365CredentialProvider.O365Credential credential = accountIdVsCreds.get(accountId);
                String tenant = Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT");
                int freeExchangeSessionCount = credential.getFreeSessionCount(O365SessionHandler.SessionType.EXCHANGE);
                int maxExchangeSessionCount = credential.getMaxSessionCount(O365SessionHandler.SessionType.EXCHANGE);
                // Example: a maximum of 4 and 1 free session give 3 occupied, printed as 3/4.
                int occupiedExchangeSessionCount = maxExchangeSessionCount - freeExchangeSessionCount;
                long runningReports = accountVsRunningExchangeReports.getOrDefault(accountId, 0L);
                long runningTasks = accountVsRunningExchangeTasks.getOrDefault(accountId, 0L);
                long runningProfiles = accountVsRunningExchangeProfiles.getOrDefault(accountId, 0L);

                // Limits are looked up by module prefix plus the account's maximum session count,
                // for example REPORT_4 when the maximum is 4. A result of -1 prints the bare
                // count; otherwise the cell reads count/limit, such as 2/3.
                int reportMaxLimit = PSNativeHandler.getSessionLimit("REPORT_" + maxExchangeSessionCount);
                int taskMaxLimit = PSNativeHandler.getSessionLimit("MANAGEMENT_" + maxExchangeSessionCount);
                int auditMaxLimit = PSNativeHandler.getSessionLimit("AUDIT_" + maxExchangeSessionCount);
                stringBuilder.append("<tr><td>")
                        .append(tenant).append("</td><td>")
                        .append(accountId).append("</td><td>")
                        .append(occupiedExchangeSessionCount)
                        .append("/")
                        .append(maxExchangeSessionCount)
                        .append("</td><td>")
                        .append(reportMaxLimit == -1 ? runningReports : (runningReports + "/" + reportMaxLimit))
                        .append("</td><td>")
                        .append(taskMaxLimit == -1 ? runningTasks : (runningTasks + "/" + taskMaxLimit))
                        .append("</td><td>")
                        .append(auditMaxLimit == -1 ? runningProfiles : (runningProfiles + "/" + auditMaxLimit))
                        .append("</td>");
            }
            stringBuilder.append("</table>");
        } catch (Exception e) {
            // On any failure, the rows and table start already appended stay in the builder.
            CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Unexpected error occurred occurred while printExchangeSessionStatistics", e);
        }
    }

    /**
     * Needs ProductHandler.isESInitCompleted; otherwise only a 'not started' line is added. Health
     * is gathered first for every index matching o365*, because both the health table and the size
     * tables use the three lists.
     */
    private static void printElasticsearchStatistics(StringBuilder stringBuilder, JSONObject parameters) {
        try {
            if (ProductHandler.isESInitCompleted) {
                List<String> redIndices = new ArrayList<>();
                List<String> yellowIndices = new ArrayList<>();
                List<String> greenIndices = new ArrayList<>();
                List<String> indices = ESHandler.getIndices("o365*");
                for (String index : indices) {
                    // One health call per index, with the name lower-cased. A status other than
                    // red, yellow or green is left out of all three lists but is still counted in
                    // the Total row.
                    ClusterHealthStatus status = ESHandler.getIndicesHealth(new String[]{index.toLowerCase()});
                    if (status == ClusterHealthStatus.RED) {
                        redIndices.add(index);
                    } else if (status == ClusterHealthStatus.YELLOW) {
                        yellowIndices.add(index);
                    } else if (status == ClusterHealthStatus.GREEN) {
                        greenIndices.add(index);
                    }
                }

                if (Feature.ES_HEALTH.isAllowed(parameters)) {
                    stringBuilder.append("\n<b>Elasticsearch Health Status :</b> \n");
                    stringBuilder.append("<table><tr><th>Status</th><th>Count</th></tr>");
                    stringBuilder.append("<tr><td>Red</td><td style=\"text-align:right\">").append(redIndices.size()).append("</td></tr>");
                    stringBuilder.append("<tr><td>Green</td><td style=\"text-align:right\">").append(greenIndices.size()).append("</td></tr>");
                    stringBuilder.append("<tr><td>Yellow</td><td style=\"text-align:right\">").append(yellowIndices.size()).append("</td></tr>");
                    stringBuilder.append("<tr><td>Total</td><td style=\"text-align:right\">").append(indices.size()).append("</td></tr>");
                    stringBuilder.append("</table>");

                    if (!redIndices.isEmpty()) {
                        stringBuilder.append("\nRed Indices :: ").append(redIndices);
                    }
                    if (!yellowIndices.isEmpty()) {
                        stringBuilder.append("\nYellow Indices :: ").append(yellowIndices);
                    }
                }

                // Joins live per-index stats with time bounds from ADSESIndexSplitting, rolls
                // sizes up by root index, and projects disk use forward from per-day figures.
                if (Feature.ES_SIZE.isAllowed(parameters)) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSESIndexSplitting"));
                    query.addSelectColumn(Column.getColumn("ADSESIndexSplitting", "INDEX_UNIQUE_ID"));
                    query.addSelectColumn(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"));
                    query.addSelectColumn(Column.getColumn("ADSESIndexSplitting", "MIN_EVENT_TIME_IN_MILLS"));
                    query.addSelectColumn(Column.getColumn("ADSESIndexSplitting", "MAX_EVENT_TIME_IN_MILLS"));
                    // Rows not marked deleted are loaded once, then matched by INDEX_NAME in
                    // memory for each index.
                    query.setCriteria(new Criteria(Column.getColumn("ADSESIndexSplitting", "IS_DELETED"), false, Criteria.EQUAL));
                    DataObject dObj = CommonUtil.getPersistenceLite().get(query);

                    JSONArray esIndexStatistics = new JSONArray();
                    long totalSize = 0;
                    long totalDocsCount = 0;
                    HashMap<String, Integer> indexMap = new HashMap<>();
                    JSONArray rootIndexStatistics = new JSONArray();

                    for (String index : indices) {
                        JSONObject obj = ESHandler.getIndicesStats(index);
                        // An index found in neither the green nor the red list is labelled YELLOW,
                        // including one whose health was outside the three known values.
                        ClusterHealthStatus clusterHealthStatus = greenIndices.contains(index) ? ClusterHealthStatus.GREEN : redIndices.contains(index) ? ClusterHealthStatus.RED : ClusterHealthStatus.YELLOW;
                        obj.put("CLUSTER_HEALTH_STATUS", clusterHealthStatus.name());
                        obj.put("INDEX_NAME", index);

                        // The root index is the text before the first underscore. For example,
                        // o365outlookmails_3 rolls up into o365outlookmails, and a name with no
                        // underscore is its own root.
                        String rootIndex = index.split("_")[0];
                        long sizeInBytes = obj.getLong("SIZE_IN_BYTES");
                        long docsCount = obj.getLong("DOCS_COUNT");
                        totalSize += sizeInBytes;
                        totalDocsCount += docsCount;

                        // indexMap stores each root's position in rootIndexStatistics, assigned in
                        // first-seen order. The day-wise array further down reuses the same
                        // positions.
                        if (!indexMap.containsKey(rootIndex)) {
                            JSONObject indexObj = new JSONObject();
                            indexObj.put("SIZE_IN_BYTES", 0);
                            indexObj.put("DOCS_COUNT", 0);
                            indexObj.put("ROOT_INDEX_NAME", rootIndex);
                            indexMap.put(rootIndex, rootIndexStatistics.length());
                            rootIndexStatistics.put(indexObj);
                        }

                        // updating root index statistics
                        JSONObject indexObj = rootIndexStatistics.getJSONObject(indexMap.get(rootIndex));
                        indexObj.put("SIZE_IN_BYTES", indexObj.getLong("SIZE_IN_BYTES") + sizeInBytes);
                        indexObj.put("DOCS_COUNT", indexObj.getLong("DOCS_COUNT") + docsCount);

                        Row row = dObj.getRow("ADSESIndexSplitting", new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), index, Criteria.EQUAL));

                        // Time bounds come from the splitting row when there is one. Otherwise,
                        // for a non-empty index, they are computed from Elasticsearch. An empty
                        // index with no row gets no bounds, and so no per-day figures.
                        if (row != null) {
                            obj.put("MIN_EVENT_TIME_IN_MILLS", row.get("MIN_EVENT_TIME_IN_MILLS"));
                            obj.put("MAX_EVENT_TIME_IN_MILLS", row.get("MAX_EVENT_TIME_IN_MILLS"));
                        } else if (docsCount > 0) {
                            try {
                                ESRetriever retriever = ESHandler.getESRetriever(new String[0]);
                                retriever.setRange(0);
                                // The date field is read from ADSESIndexSplittingPolicy for the
                                // root name. Without a policy row, a fixed choice covers four
                                // roots, and any other root is only logged.
                                Row policyRow = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", new Criteria(
                                        Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"),
                                        index.split("_")[0], Criteria.EQUAL
                                )).getRow("ADSESIndexSplittingPolicy");
                                String dateField;
                                if (policyRow != null) {
                                    dateField = (String) policyRow.get("DAYS_COLUMN");
                                } else {
                                    switch (rootIndex.toLowerCase()) {
                                        case "o365outlookmails":
                                            dateField = "RECEIVED_DATE_TIME";
                                            break;
                                        case "o365calendarevents":
                                            dateField = "START_TIME";
                                            break;
                                        case "o365useremailactivity":
                                        case "o365usertouseremailactivity":
                                            dateField = "DATE";
                                            break;
                                        default:
                                            dateField = null;
                                            break;
                                    }
                                }
                                // A stats aggregation named after the index, over the date field,
                                // yields min and max. Both are stored as long, which drops any
                                // fractional part of the double values.
                                if (dateField != null) {
                                    retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(index, dateField));
                                    retriever.search();
                                    Aggregations aggs = retriever.getAggregations();
                                    ParsedStats extendedStats = aggs.get(index);
                                    obj.put("MAX_EVENT_TIME_IN_MILLS", (long) extendedStats.getMax());
                                    obj.put("MIN_EVENT_TIME_IN_MILLS", (long) extendedStats.getMin());
                                } else {
                                    CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Unable to fetch dateField for " + index);
                                }
                            } catch (Exception e) {
                                // A failure here only skips the time bounds of this one index, and
                                // the loop moves on to the next.
                                CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Unexpected error occurred occurred while feting statistics for " + index);
                            }
                        }
                        // Per-day figures need a span of at least one whole day, which also keeps
                        // days above zero for the divisions. days counts whole days, rounded down.
                        // Example: 10 GiB over a 2.5-day span gives days 2 and 5 GiB per day. A
                        // span shorter than a day leaves both keys out.
                        if (obj.has("MIN_EVENT_TIME_IN_MILLS") && obj.has("MAX_EVENT_TIME_IN_MILLS")) {
                            Long minEvent = obj.getLong("MIN_EVENT_TIME_IN_MILLS");
                            Long maxEvent = obj.getLong("MAX_EVENT_TIME_IN_MILLS");
                            long diff = maxEvent - minEvent;
                            long oneDayInMillis = (24 * 60 * 60 * 1000);
                            if (diff >= oneDayInMillis) {
                                long days = diff / oneDayInMillis;
                                long sizePerDay = sizeInBytes / days;
                                long docsPerDay = docsCount / days;
                                obj.put("SIZE_PER_DAY_IN_BYTES", sizePerDay);
                                obj.put("DOCS_PER_DAY", docsPerDay);
                            }
                        }
                        esIndexStatistics.put(obj);
                    }

                    stringBuilder.append("\n<b>Elasticsearch Statistics by Size:</b>\n");
                    stringBuilder.append("<table><tr><th>S.No.</th><th>Index</th><th>Count</th><th>Size</th></tr>");
                    int sNo = 1;
                    // Sorted by total size before printing. indexMap positions are not used on
                    // this array again, so reordering it does not affect the later lookups.
                    JSONUtil.sortJSONArray(rootIndexStatistics, "SIZE_IN_BYTES", false);
                    for (int i = 0; i < rootIndexStatistics.length(); i++) {
                        JSONObject rootIndex = rootIndexStatistics.getJSONObject(i);
                        String rootIndexName = rootIndex.getString("ROOT_INDEX_NAME");
                        Long docsCount = rootIndex.getLong("DOCS_COUNT");
                        long size = rootIndex.getLong("SIZE_IN_BYTES");
                        // Only the text before the first '(' of the formatted size is printed.
                        String customizedSize = DataHandler.getUICustomizedSize(size).split("\\(")[0];
                        stringBuilder.append("<tr><td>").append(sNo++)
                                .append("</td><td>").append(rootIndexName)
                                .append("</td><td>").append(docsCount)
                                .append("</td><td>").append(customizedSize)
                                .append("</td></tr>");
                    }
                    // Totals row: blank S.No. and Index cells, then the document count and size
                    // summed over all indices.
                    String customizedTotalSize = DataHandler.getUICustomizedSize(totalSize).split("\\(")[0];
                    stringBuilder.append("<tr><td>").append("</td><td>").append("</td><td>").append(totalDocsCount)
                            .append("</td><td>").append(customizedTotalSize)
                            .append("</td></tr>");
                    stringBuilder.append("</table>");

                    // Prints the per-index table twice, first ordered by size and then by maximum
                    // event time, each time from the array the sort returns. Indices without time
                    // bounds print '-' in both time columns.
                    for (int j = 0; j < 2; j++) {
                        String headerName = null;
                        JSONArray sortedValues = null;

                        switch (j) {
                            case 0:
                                headerName = "\n<b>Elasticsearch Statistics Sorted By Size :</b>\n";
                                sortedValues = JSONUtil.sortJSONArray(esIndexStatistics, "SIZE_IN_BYTES", false);
                                break;
                            case 1:
                                headerName = "\n<b>Elasticsearch Statistics Sorted By Max Event Time :</b>\n";
                                sortedValues = JSONUtil.sortJSONArray(esIndexStatistics, "MAX_EVENT_TIME_IN_MILLS", true);
                                break;
                        }

                        stringBuilder.append(headerName);
                        stringBuilder.append("<table><tr><th>S.No.</th><th>Index</th><th>Status</th><th>Docs Count</th><th>Size</th><th>Min Event Time</th><th>Max Event Time</th></tr>");
                        sNo = 1;
                        for (int i = 0; i < sortedValues.length(); i++) {
                            JSONObject obj = sortedValues.getJSONObject(i);
                            String indexName = obj.getString("INDEX_NAME");
                            String clusterHealthStatus = obj.getString("CLUSTER_HEALTH_STATUS");
                            Long docsCount = obj.getLong("DOCS_COUNT");
                            long sizeInBytes = obj.getLong("SIZE_IN_BYTES");
                            String customizedSize = DataHandler.getUICustomizedSize(sizeInBytes).split("\\(")[0];
                            String customizedMinEventTime = obj.has("MIN_EVENT_TIME_IN_MILLS") ? new Date(obj.getLong("MIN_EVENT_TIME_IN_MILLS")).toString() : "-";
                            String customizedMaxEventTime = obj.has("MAX_EVENT_TIME_IN_MILLS") ? new Date(obj.getLong("MAX_EVENT_TIME_IN_MILLS")).toString() : "-";
                            stringBuilder.append("<tr><td>").append(sNo++)
                                    .append("</td><td>").append(indexName)
                                    .append("</td><td>").append(clusterHealthStatus)
                                    .append("</td><td>").append(docsCount)
                                    .append("</td><td>").append(customizedSize)
                                    .append("</td><td>").append(customizedMinEventTime)
                                    .append("</td><td>").append(customizedMaxEventTime)
                                    .append("</td></tr>");
                        }
                        stringBuilder.append("</table>");
                    }

                    // Index Space Analysis
                    JSONArray rootIndexVsDayWiseStatistics = new JSONArray(indexMap.size());
                    // Gives every root one zeroed entry at the position indexMap holds, so the
                    // lookups below land on the right root. Putting past the current end pads with
                    // nulls, and later puts fill those slots, so no gaps remain once every root is
                    // placed.
                    for (String index : indexMap.keySet()) {
                        JSONObject props = new JSONObject();
                        props.put("SIZE_PER_DAY_IN_BYTES", 0L);
                        props.put("DOCS_PER_DAY", 0L);
                        props.put("INDEX_NAME", index);
                        rootIndexVsDayWiseStatistics.put(indexMap.get(index), props);
                    }
                    // For each root, the largest per-day size and count among its splits is kept,
                    // not their sum. Example: splits at 2 MB and 3 MB per day give the root 3 MB
                    // per day. Splits without per-day keys are skipped, so a root with none stays
                    // at 0.
                    for (int i = 0; i < esIndexStatistics.length(); i++) {
                        JSONObject obj = esIndexStatistics.getJSONObject(i);
                        if (obj.has("SIZE_PER_DAY_IN_BYTES")) {
                            long sizePerDay = obj.getLong("SIZE_PER_DAY_IN_BYTES");
                            long docsPerDay = obj.getLong("DOCS_PER_DAY");
                            String esIndex = obj.getString("INDEX_NAME");
                            String rootIndex = esIndex.split("_")[0];
                            JSONObject props = rootIndexVsDayWiseStatistics.getJSONObject(indexMap.get(rootIndex));
                            props.put("SIZE_PER_DAY_IN_BYTES", Math.max(props.getLong("SIZE_PER_DAY_IN_BYTES"), sizePerDay));
                            props.put("DOCS_PER_DAY", Math.max(props.getLong("DOCS_PER_DAY"), docsPerDay));
                        }
                    }
                    // Sorted by per-day size only after every lookup by position has finished.
                    JSONUtil.sortJSONArray(rootIndexVsDayWiseStatistics, "SIZE_PER_DAY_IN_BYTES", false);

                    stringBuilder.append("\n<b>Elasticsearch Disk Space Analysis:</b>\n");
                    stringBuilder.append("<table><tr><th>S.No.</th><th>Index</th><th>Count for 1 Day</th><th>Size for 1 Day</th><th>Size for 1 Month</th><th>Size for 50 Days</th><th>Size for 3 Months</th><th>Size for 6 Months</th><th>Size for 1 Year</th></tr>");
                    sNo = 1;
                    long totalDocsPerDay = 0;
                    long totalSizePerDay = 0;
                    long totalSizePerMonth = 0;
                    long totalSizePer50Days = 0;
                    long totalSizePer3Month = 0;
                    long totalSizePer6Month = 0;
                    long totalSizePerYear = 0;
                    for (int i = 0; i < rootIndexVsDayWiseStatistics.length(); i++) {
                        JSONObject props = rootIndexVsDayWiseStatistics.getJSONObject(i);
                        String index = props.getString("INDEX_NAME");
                        long docsPerDay = props.getLong("DOCS_PER_DAY");
                        long sizePerDay = props.getLong("SIZE_PER_DAY_IN_BYTES");
                        // Projections are flat multiples of the per-day size: 30, 50, 90, 180 and
                        // 365 days. Example: 3 MB per day gives 90 MB, 150 MB, 270 MB, 540 MB and
                        // 1095 MB.
                        long sizePerMonth = sizePerDay * 30;
                        long sizePer50Days = sizePerDay * 50;
                        long sizePer3Month = sizePerDay * 90;
                        long sizePer6Month = sizePerDay * 180;
                        long sizePerYear = sizePerDay * 365;
                        String customizedSizePerDay = DataHandler.getUICustomizedSize(sizePerDay).split("\\(")[0];
                        String customizedSizePerMonth = DataHandler.getUICustomizedSize(sizePerMonth).split("\\(")[0];
                        String customizedSizePer3Month = DataHandler.getUICustomizedSize(sizePer3Month).split("\\(")[0];
                        String customizedSizePer50Days = DataHandler.getUICustomizedSize(sizePer50Days).split("\\(")[0];
                        String customizedSizePer6Month = DataHandler.getUICustomizedSize(sizePer6Month).split("\\(")[0];
                        String customizedSizePerYear = DataHandler.getUICustomizedSize(sizePerYear).split("\\(")[0];

                        totalDocsPerDay += docsPerDay;
                        totalSizePerDay += sizePerDay;
                        totalSizePerMonth += sizePerMonth;
                        totalSizePer50Days += sizePer50Days;
                        totalSizePer3Month += sizePer3Month;
                        totalSizePer6Month += sizePer6Month;
                        totalSizePerYear += sizePerYear;

                        stringBuilder.append("<tr><td>").append(sNo++)
                                .append("</td><td>").append(index)
                                .append("</td><td>").append(docsPerDay)
                                .append("</td><td>").append(customizedSizePerDay)
                                .append("</td><td>").append(customizedSizePerMonth)
                                .append("</td><td>").append(customizedSizePer50Days)
                                .append("</td><td>").append(customizedSizePer3Month)
                                .append("</td><td>").append(customizedSizePer6Month)
                                .append("</td><td>").append(customizedSizePerYear)
                                .append("</td></tr>");
                    }
                    // Totals row: each column summed over all roots, formatted the same way as the
                    // rows above.
                    stringBuilder.append("<tr><td>").append("</td><td>").append("</td><td>").append(totalDocsPerDay)
                            .append("</td><td>").append(DataHandler.getUICustomizedSize(totalSizePerDay).split("\\(")[0])
                            .append("</td><td>").append(DataHandler.getUICustomizedSize(totalSizePerMonth).split("\\(")[0])
                            .append("</td><td>").append(DataHandler.getUICustomizedSize(totalSizePer50Days).split("\\(")[0])
                            .append("</td><td>").append(DataHandler.getUICustomizedSize(totalSizePer3Month).split("\\(")[0])
                            .append("</td><td>").append(DataHandler.getUICustomizedSize(totalSizePer6Month).split("\\(")[0])
                            .append("</td><td>").append(DataHandler.getUICustomizedSize(totalSizePerYear).split("\\(")[0])
                            .append("</td></tr>");
                    stringBuilder.append("</table>");
                }
            } else {
                stringBuilder.append("\n<b>Elasticsearch not started</b>");
            }
        } catch (Exception e) {
            // This section logs at SEVERE, while the other sections log their failures at INFO.
            CommonConstants.customLogger.log(Level.SEVERE, "Unexpected error occurred while checking index status", e);
        }
    }

    /**
     * Resolves ids for CPU and memory of the JVM and ES categories through three lookup tables,
     * then prints one trend table per id for the last LOG_DAYS days, default 1. If any lookup
     * throws, the catch logs it and none of these tables is printed.
     */
    private static void printPerformanceStatistics(StringBuilder stringBuilder, JSONObject parameters) {
        try {
            long days = parameters.optLong("LOG_DAYS", 1);
            DataObject perfCategories = CommonUtil.getPersistenceLite().get("FwPerfCounterCategories", (Criteria) null);
            // PRODUCT is the id of the category named JVM. CPU and MEMORY are attribute ids, and
            // the mapping table pairs a category with an attribute to give the id that trend rows
            // are keyed by.
            long PRODUCT = (Long) perfCategories.getRow("FwPerfCounterCategories", new Criteria(Column.getColumn("FwPerfCounterCategories", "CATEGORY_NAME"), "JVM", Criteria.EQUAL)).get("CATEGORY_ID");
            long ES = (Long) perfCategories.getRow("FwPerfCounterCategories", new Criteria(Column.getColumn("FwPerfCounterCategories", "CATEGORY_NAME"), "ES", Criteria.EQUAL)).get("CATEGORY_ID");

            DataObject perfAttributes = CommonUtil.getPersistenceLite().get("FwPerfCounterAttributes", (Criteria) null);

            long CPU = (Long) perfAttributes.getRow("FwPerfCounterAttributes", new Criteria(Column.getColumn("FwPerfCounterAttributes", "ATTRIBUTE_NAME"), "CPU_USAGE", Criteria.EQUAL)).get("ATTRIBUTE_ID");
            long MEMORY = (Long) perfAttributes.getRow("FwPerfCounterAttributes", new Criteria(Column.getColumn("FwPerfCounterAttributes", "ATTRIBUTE_NAME"), "MEMORY_USAGE", Criteria.EQUAL)).get("ATTRIBUTE_ID");

            DataObject perfAttributeMapping = CommonUtil.getPersistenceLite().get("FwPerfCounterCategoryAttributeMapping", (Criteria) null);

            long PRODUCT_CPU = (Long) perfAttributeMapping.getRow("FwPerfCounterCategoryAttributeMapping", new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ID"), PRODUCT, Criteria.EQUAL).and(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "ATTRIBUTE_ID"), CPU, Criteria.EQUAL))).get("CATEGORY_ATTRIBUTE_ID");
            long PRODUCT_MEMORY = (Long) perfAttributeMapping.getRow("FwPerfCounterCategoryAttributeMapping", new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ID"), PRODUCT, Criteria.EQUAL).and(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "ATTRIBUTE_ID"), MEMORY, Criteria.EQUAL))).get("CATEGORY_ATTRIBUTE_ID");

            long ES_CPU = (Long) perfAttributeMapping.getRow("FwPerfCounterCategoryAttributeMapping", new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ID"), ES, Criteria.EQUAL).and(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "ATTRIBUTE_ID"), CPU, Criteria.EQUAL))).get("CATEGORY_ATTRIBUTE_ID");
            long ES_MEMORY = (Long) perfAttributeMapping.getRow("FwPerfCounterCategoryAttributeMapping", new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ID"), ES, Criteria.EQUAL).and(new Criteria(Column.getColumn("FwPerfCounterCategoryAttributeMapping", "ATTRIBUTE_ID"), MEMORY, Criteria.EQUAL))).get("CATEGORY_ATTRIBUTE_ID");

            // The window reaches back days × 86,400,000 ms, computed in long because days is long.
            // For example, 3 days reaches back 259,200,000 ms.
            Long startTime = System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000);
            Long endTime = System.currentTimeMillis();
            // Each enabled metric prints the product table first, then the Elasticsearch table.
            if (Feature.CPU.isAllowed(parameters)) {
                stringBuilder.append("\n<b>Product CPU Statistics for last ").append(days).append(" days:</b>\n");
                printPerformanceStatistics(startTime, endTime, PRODUCT_CPU, stringBuilder);

                stringBuilder.append("\n<b>Elasticsearch CPU Statistics for last ").append(days).append(" days:</b>\n");
                printPerformanceStatistics(startTime, endTime, ES_CPU, stringBuilder);
            }

            if (Feature.MEMORY.isAllowed(parameters)) {
                stringBuilder.append("\n<b>Product Memory Statistics for last ").append(days).append(" days:</b>\n");
                printPerformanceStatistics(startTime, endTime, PRODUCT_MEMORY, stringBuilder);

                stringBuilder.append("\n<b>Elasticsearch Memory Statistics for last ").append(days).append(" days:</b>\n");
                printPerformanceStatistics(startTime, endTime, ES_MEMORY, stringBuilder);
            }

        } catch (Exception e) {
            CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Exception occurred while printing Performance Trend", e);
        }
    }

    /**
     * Appends a table of trend rows for one category-attribute id, with TIME between startTime and
     * endTime inclusive, ordered by TIME. With no matching rows, only the header row is written
     * before the table is closed.
     */
    private static void printPerformanceStatistics(Long startTime, Long endTime, Long categoryAttributeId, StringBuilder stringBuilder) {
        try {
            stringBuilder.append("<table><tr><th>S.No.</th><th>Time</th><th>Value</th></tr>");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwPerfCounterTrend"));
            Criteria c = new Criteria(Column.getColumn("FwPerfCounterTrend", "CATEGORY_ATTRIBUTE_ID"), categoryAttributeId, Criteria.EQUAL);
            c = c.and(new Criteria(Column.getColumn("FwPerfCounterTrend", "TIME"), startTime, Criteria.GREATER_EQUAL));
            c = c.and(new Criteria(Column.getColumn("FwPerfCounterTrend", "TIME"), endTime, Criteria.LESS_EQUAL));
            selectQuery.setCriteria(c);
            selectQuery.addSelectColumn(Column.getColumn("FwPerfCounterTrend", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("FwPerfCounterTrend", "TIME"));
            selectQuery.addSelectColumn(Column.getColumn("FwPerfCounterTrend", "VALUE"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwPerfCounterTrend", "TIME"), false));
            DataObject perfTrendObj = CommonUtil.getPersistenceLite().get(selectQuery);

            int sNo = 1;
            if (!perfTrendObj.isEmpty()) {
                Iterator<Row> rows = perfTrendObj.getRows("FwPerfCounterTrend");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long time = (Long) row.get("TIME");
                    Double value = (Double) row.get("VALUE");

                    // Values are printed with two decimals, so 37.5 appears as 37.50.
                    stringBuilder.append("<tr><td>").append(sNo++)
                            .append("</td><td>").append(new Date(time))
                            .append("</td><td style=\"text-align:right\">").append(String.format("%.2f", value))
                            .append("</td></tr>");
                }
            }
            stringBuilder.append("</table>");
        } catch (Exception e) {
            CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Exception occurred while printing Performance Trend", e);
        }
    }

    /**
     * Builds the tenant list from the accounts cache, filtered by TENANT_NAME when it is given,
     * then fetches and prints object counts and audit counts for those tenants. Objects take one
     * batch call per tenant; audit takes one call per allowed entry per tenant. The time spent on
     * each part is logged.
     */
    private static void printEnvironmentStatistics(StringBuilder stringBuilder, JSONObject parameters) {
        try {
            List<TenantDetails> tenants = new ArrayList<>();
            ConcurrentHashMap<Long, JSONObject> accounts = Office365Handler.getAccountsCache();
            List<String> selectedTenants = null;
            // TENANT_NAME is a comma-separated list matched exactly against each account's
            // O365_ACCOUNT, with no trimming. a,b selects both tenants, but a, b does not match b.
            if (parameters.has("TENANT_NAME")) {
                String[] tenantList = parameters.getString("TENANT_NAME").split(",");
                selectedTenants = new ArrayList<>(Arrays.asList(tenantList));
            }
            // Tenant order follows the cache's key iteration, and that order sets the row order in
            // both tables.
            for (Long accountId : accounts.keySet()) {
                String tenantName = accounts.get(accountId).getString("O365_ACCOUNT");
                if (selectedTenants != null && !selectedTenants.contains(tenantName)) {
                    continue;
                }
                TenantDetails tenant = new TenantDetails(accountId, tenantName);
                tenants.add(tenant);
            }

            // Every tenant is fetched before the table is printed, because printing only reads
            // what TenantDetails holds.
            if (Feature.OBJECT_STATISTICS.isAllowed(parameters)) {
                long sTime = System.currentTimeMillis();
                for (TenantDetails tenant : tenants) {
                    updateObjectStatistics(tenant);
                }
                printTenantObjectStatistics(tenants, stringBuilder);
                CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler :: Time taken to print object statistics - " + com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - sTime));
            }

            // Runs when any audit switch is on. Which entries are fetched and shown is then
            // decided entry by entry by TenantStatistics.isAllowed.
            if (Feature.ALL_AUDIT_STATISTICS.isAnyAuditAllowed(parameters)) {
                long sTime = System.currentTimeMillis();
                for (TenantDetails tenant : tenants) {
                    updateAuditStatistics(tenant, parameters);
                }
                printTenantAuditStatistics(tenants, stringBuilder, parameters);
                CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler :: Time taken to print audit statistics - " + com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - sTime));
            }
        } catch (Exception e) {
            CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Exception occurred in getEnvironmentStatistics", e);
        }
    }

    /**
     * Columns are objectStatisticsTypes in declaration order. Each cell reads the tenant's value
     * under the constant name, so a failed fetch prints '-'.
     */
    public static void printTenantObjectStatistics(List<TenantDetails> tenants, StringBuilder stringBuilder) {
        stringBuilder.append("\n<b>Tenant Object Statistics (").append(tenants.size()).append(") :</b>\n");
        stringBuilder.append("<table><tr><th>Tenant Name</th>");
        for (TenantStatistics statistics : TenantStatistics.objectStatisticsTypes) {
            stringBuilder.append("<th>").append(statistics.displayName).append("</th>");
        }
        stringBuilder.append("</tr>");
        for (TenantDetails tenant : tenants) {
            stringBuilder.append("<tr>");
            stringBuilder.append("<td>").append(tenant.name).append("</td>");
            for (TenantStatistics statistics : TenantStatistics.objectStatisticsTypes) {
                stringBuilder.append("<td>").append(tenant.getValue(statistics.name())).append("</td>");
            }
            stringBuilder.append("</tr>");
        }
        stringBuilder.append("</table>");
    }

    /**
     * Sends one batch POST holding a sub-request per graph entry, each with the constant name as
     * its id, and writes each sub-response back into the tenant under that id.
     */
    public static void updateObjectStatistics(TenantDetails tenant) {
        try {
            JsonArray requests = new JsonArray();
            for (TenantStatistics statistics : TenantStatistics.graphAPITypes) {
                JsonObject request = new JsonObject();
                request.addProperty("id", statistics.name());
                request.addProperty("method", "GET");
                request.addProperty("url", statistics.url);
                JsonObject headers = new JsonObject();
                // Each sub-request carries a ConsistencyLevel header with value eventual,
                // alongside the $count and filtered URLs.
                headers.addProperty("ConsistencyLevel", "eventual");
                request.add("headers", headers);
                requests.add(request);
            }
            // The request template is fetched per account. Its bearer token is copied into a
            // header, and a REST service is created only when the template has none yet.
            RestAPIRequest batchAPIRequest = RestAPIUtil.getRestAPIRequest("GRAPH_BATCH_API", tenant.accountId);
            batchAPIRequest.setHeader("BEARER_TOKEN", batchAPIRequest.getToken());
            if (batchAPIRequest.getRestApiService() == null) {
                RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(batchAPIRequest);
                batchAPIRequest.setRestApiService(restApiService);
            }

            JsonObject payload = new JsonObject();
            payload.add("requests", requests);

            batchAPIRequest.setPayload(payload);
            // A synchronous call: execute() blocks this thread until the batch response arrives.
            Call<okhttp3.ResponseBody> call = batchAPIRequest.getRestApiService().post(batchAPIRequest.getPayload(), batchAPIRequest.getUrl(), batchAPIRequest.getQueryMap(), batchAPIRequest.getHeadersMap());
            Response<okhttp3.ResponseBody> execute = call.execute();
            // The body is parsed without checking the status code. A body that is not the expected
            // JSON throws and is logged below.
            JSONObject response = new JSONObject(execute.body().string());

            // Sub-responses are matched by id, not by order. Directory objects give
            // directorySizeQuota.used, and every other entry expects the body to be the bare
            // count. A sub-response with an error body makes getLong throw, which ends the loop:
            // ids handled earlier keep their values and the rest stay '-'.
            JSONArray responses = response.getJSONArray("responses");
            for (int j = 0; j < responses.length(); j++) {
                JSONObject currentResponse = responses.getJSONObject(j);
                String id = currentResponse.optString("id");
                if (id.equalsIgnoreCase(TenantStatistics.DIRECTORY_OBJECTS.name())) {
                    JSONObject body = currentResponse.getJSONObject("body");
                    JSONArray value = body.getJSONArray("value");
                    Long usedQuota = value.getJSONObject(0).getJSONObject("directorySizeQuota").getLong("used");
                    tenant.setValue(id, usedQuota);
                } else {
                    Long value = currentResponse.getLong("body");
                    tenant.setValue(id, value);
                }
            }
        } catch (Exception e) {
            CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Exception occurred in updateObjectStatistics", e);
        }
    }

    /**
     * Posts one cmdlet payload per allowed exchange entry for the last LOG_DAYS days, default 7,
     * and stores a count per entry. A single request, whose URL carries the tenant GUID, is reused
     * for all of them.
     */
    public static void updateAuditStatistics(TenantDetails tenant, JSONObject parameters) {
        try {
            // The pattern gives month/day/year and 24-hour time followed by a literal Z. The time
            // itself is formatted in the JVM's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss 'Z'");
            long days = parameters.optLong("LOG_DAYS", 7);
            long endTime = System.currentTimeMillis();
            long startTime = endTime - (days * 24 * 60 * 60 * 1000);
            String startTimeString = sdf.format(new Date(startTime));
            String endTimeString = sdf.format(new Date(endTime));

            // The TOP_SENDER request template serves every entry; only its payload changes on each
            // pass of the loop.
            RestAPIRequest request = RestAPIUtil.getRestAPIRequest("TOP_SENDER", tenant.accountId);
            request.setHeader("BEARER_TOKEN", request.getToken());
            request.updateURLPathByValue("{tenant}", Office365Handler.getTenantGuid(tenant.accountId));
            if (request.getRestApiService() == null) {
                RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
                request.setRestApiService(restApiService);
            }

            for (TenantStatistics statistics : TenantStatistics.exchangeAPITypes) {
                if (statistics.isAllowed(parameters)) {
                    String payLoadString = statistics.payload;
                    // Placeholders are replaced by plain text substitution before the string is
                    // parsed as JSON.
                    payLoadString = payLoadString.replace("%startDate%", startTimeString);
                    payLoadString = payLoadString.replace("%endDate%", endTimeString);
                    JsonObject payload = JsonParser.parseString(payLoadString).getAsJsonObject();
                    request.setPayload(payload);
                    Call<okhttp3.ResponseBody> call = request.getRestApiService().post(request.getPayload(), request.getUrl(), request.getQueryMap(), request.getHeadersMap());
                    Response<okhttp3.ResponseBody> execute = call.execute();
                    // A response other than 200 is logged with its error body, and the entry's
                    // value stays '-'.
                    if (execute.code() == 200) {
                        JSONObject response = new JSONObject(execute.body().string());
                        JSONArray values = response.getJSONArray("value");

                        if (!values.isEmpty()) {
                            // Example: rows with MessageCount 10, 20 and 5 store 35.
                            if (statistics == TenantStatistics.MAIL_TRACE_AUDIT_LOGS) {
                                long count = 0;
                                for (int i = 0; i < values.length(); i++) {
                                    JSONObject value = values.getJSONObject(i);
                                    count += value.getLong("MessageCount");
                                }
                                tenant.setValue(statistics.name(), count);
                            } else {
                                // Other entries read only the first row. A ResultIndex of -1
                                // stores -1; otherwise ResultCount is stored. For example,
                                // ResultIndex 1 with ResultCount 4200 stores 4200.
                                JSONObject value = values.getJSONObject(0);
                                long resultIndex = value.getLong("ResultIndex");
                                Long resultCount = resultIndex == -1 ? resultIndex : value.getLong("ResultCount");
                                tenant.setValue(statistics.name(), resultCount);
                            }
                        } else {
                            // An empty value array stores Integer 0, which the audit printer shows
                            // unchanged.
                            tenant.setValue(statistics.name(), 0);
                        }
                    } else {
                        CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Error occurred while fetching audit statistics for " + statistics.displayName + ". Error - " + execute.errorBody().string());
                    }
                }
            }
        } catch (Exception e) {
            // An exception on one entry skips all remaining entries for this tenant, and their
            // cells print '-'.
            CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Exception occurred in updateAuditStatistics", e);
        }
    }

    /**
     * Always prints the full-window table. When LOG_DAYS is not 1, a second per-day table follows,
     * derived from the same fetched counts without new calls.
     */
    public static void printTenantAuditStatistics(List<TenantDetails> tenants, StringBuilder stringBuilder, JSONObject parameters) {
        long days = parameters.optLong("LOG_DAYS", 7);
        printTenantAuditStatistics(tenants, stringBuilder, parameters, days, days);
        if (days != 1)
            printTenantAuditStatistics(tenants, stringBuilder, parameters, days, 1);
    }

    /**
     * Header and cells use the same isAllowed test per entry, so the columns line up with their
     * headings.
     */
    public static void printTenantAuditStatistics(List<TenantDetails> tenants, StringBuilder stringBuilder, JSONObject parameters, long totalDays, long printDays) {

        // With printDays 1 the heading reads 'per day'; otherwise it shows the day count.
        stringBuilder.append("\n<b>Tenant Audit Statistics for ").append(printDays == 1 ? "per" : printDays).append(" day (").append(tenants.size()).append(") :</b>\n");
        stringBuilder.append("<table><tr><th>Tenant Name</th>");
        for (TenantStatistics statistics : TenantStatistics.auditStatisticsTypes) {
            if (statistics.isAllowed(parameters)) {
                stringBuilder.append("<th>").append(statistics.displayName).append("</th>");
            }
        }
        stringBuilder.append("</tr>");
        for (TenantDetails tenant : tenants) {
            stringBuilder.append("<tr>");
            stringBuilder.append("<td>").append(tenant.name).append("</td>");
            for (TenantStatistics statistics : TenantStatistics.auditStatisticsTypes) {
                if (statistics.isAllowed(parameters)) {
                    Object value = tenant.getValue(statistics.name());
                    // Only Long values are scaled, so '-' and the Integer 0 pass through, and 0
                    // and -1 are kept as they are. The whole-number division comes first. Example:
                    // 100 over 7 days gives 100/7 = 14, times 1 = 14 per day.
                    if (value instanceof Long) {
                        long count = (long) value;
                        if (count != 0 && count != -1 && totalDays != printDays) {
                            count = (count / totalDays) * printDays;
                            value = count;
                        }
                    }
                    stringBuilder.append("<td>").append(value).append("</td>");
                }
            }
            stringBuilder.append("</tr>");
        }
        stringBuilder.append("</table>");
    }


    /**
     * Resolves TENANT_NAME into account ids, then prints up to six tables: one for all statuses
     * and one for failures only, for each of REPORTS, AUDIT and MANAGEMENT. Asking for a module's
     * summary also brings its failed table. ALL_FAILED_COLLECTION_SUMMARY brings only the failed
     * tables, and ALL_COLLECTION_SUMMARY brings all six.
     */
    private static void printCollectionPerformanceSummary(StringBuilder stringBuilder, JSONObject parameters) {
        long days = parameters.optLong("LOG_DAYS", 1);
        Object[] accountIds = null;
        if (parameters.has("TENANT_NAME")) {
            ConcurrentHashMap<Long, JSONObject> accounts = Office365Handler.getAccountsCache();
            List<String> selectedTenants = null;
            List<Long> accountIdList = new ArrayList<>();
            String[] tenantList = parameters.getString("TENANT_NAME").split(",");
            selectedTenants = new ArrayList<>(Arrays.asList(tenantList));
            for (Long accountId : accounts.keySet()) {
                String tenantName = accounts.get(accountId).getString("O365_ACCOUNT");
                if (selectedTenants.contains(tenantName)) {
                    accountIdList.add(accountId);
                }
            }
            // Without TENANT_NAME, accountIds stays null and no account filter is applied. With
            // it, only ids whose tenant name matches exactly are kept.
            accountIds = accountIdList.toArray();
        }
        if (Feature.ALL_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.REPORT_COLLECTION_SUMMARY.isAllowed(parameters)) {
            stringBuilder.append("\n<b>Report Collection Summary for last ").append(days).append(" days:</b>\n");
            printCollectionPerformanceSummary(stringBuilder, "REPORTS", null, days, accountIds);
        }

        if (Feature.ALL_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.ALL_FAILED_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.REPORT_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.FAILED_REPORT_COLLECTION_SUMMARY.isAllowed(parameters)) {
            stringBuilder.append("\n<b>Failed Report Collection Summary for last ").append(days).append(" days:</b>\n");
            printCollectionPerformanceSummary(stringBuilder, "REPORTS", -1, days, accountIds);
        }

        if (Feature.ALL_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.AUDIT_COLLECTION_SUMMARY.isAllowed(parameters)) {
            stringBuilder.append("\n<b>Audit Collection Summary for last ").append(days).append(" days:</b>\n");
            printCollectionPerformanceSummary(stringBuilder, "AUDIT", null, days, accountIds);
        }

        if (Feature.ALL_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.ALL_FAILED_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.AUDIT_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.FAILED_AUDIT_COLLECTION_SUMMARY.isAllowed(parameters)) {
            stringBuilder.append("\n<b>Failed Audit Collection Summary for last ").append(days).append(" days:</b>\n");
            printCollectionPerformanceSummary(stringBuilder, "AUDIT", -1, days, accountIds);
        }

        if (Feature.ALL_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.MANAGEMENT_EXECUTION_SUMMARY.isAllowed(parameters)) {
            stringBuilder.append("\n<b>Management Execution Summary for last ").append(days).append(" days:</b>\n");
            printCollectionPerformanceSummary(stringBuilder, "MANAGEMENT", null, days, accountIds);
        }

        if (Feature.ALL_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.ALL_FAILED_COLLECTION_SUMMARY.isAllowed(parameters) || Feature.MANAGEMENT_EXECUTION_SUMMARY.isAllowed(parameters) || Feature.FAILED_MANAGEMENT_EXECUTION_SUMMARY.isAllowed(parameters)) {
            stringBuilder.append("\n<b>Failed Management Execution Summary for last ").append(days).append(" days:</b>\n");
            printCollectionPerformanceSummary(stringBuilder, "MANAGEMENT", -1, days, accountIds);
        }

    }

    /**
     * Queries O365DataCollectionPerformanceMonitor for one module, keeping rows whose START_TIME
     * lies in the last days days, optionally narrowed by status and account ids, and prints one
     * row each. A null status means every status, while -1 selects failures.
     */
    private static void printCollectionPerformanceSummary(StringBuilder stringBuilder, String module, Integer status, long days, Object[] accountIds) {
        try {
            // Example: days 1 keeps rows whose START_TIME lies in the last 86,400,000 ms up to
            // now.
            Long sTime = System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000);
            Long eTime = System.currentTimeMillis();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DataCollectionPerformanceMonitor"));
            Criteria c = new Criteria(Column.getColumn("O365DataCollectionPerformanceMonitor", "MODULE"), module, Criteria.EQUAL);
            if (status != null)
                c = c.and(new Criteria(Column.getColumn("O365DataCollectionPerformanceMonitor", "STATUS"), status, Criteria.EQUAL));
            if (accountIds != null)
                c = c.and(new Criteria(Column.getColumn("O365DataCollectionPerformanceMonitor", "O365_ACCOUNT_ID"), accountIds, Criteria.IN));

            c = c.and(new Criteria(Column.getColumn("O365DataCollectionPerformanceMonitor", "START_TIME"), sTime, Criteria.GREATER_EQUAL));
            c = c.and(new Criteria(Column.getColumn("O365DataCollectionPerformanceMonitor", "START_TIME"), eTime, Criteria.LESS_EQUAL));
            selectQuery.setCriteria(c);
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "O365_ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "START_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "END_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "LOGS_TRACKED_FROM"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "LOGS_TRACKED_TILL"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "LOGS_COLLECTED_TILL"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "COLLECTION_START_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "TOTAL_TIME_TAKEN"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "ACTUAL_TIME_TAKEN"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "RECORD_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "STATUS"));
            // Rows come back ordered by START_TIME.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365DataCollectionPerformanceMonitor", "START_TIME"), false));
            DataObject obj = CommonUtil.getPersistenceLite().get(selectQuery);

            // Visible columns come first, and hidden ones, with class hide, repeat the times as
            // raw milliseconds after them. The AUDIT module adds three log-tracking columns to
            // both groups, so the header and the row layout must be changed together.
            if (!obj.isEmpty()) {
                stringBuilder.append("<table><tr><th>S.No.</th><th>Name</th><th>Account</th><th>Start Time</th><th class=\"hide\">Collection Start Time</th><th>End Time</th>");
                if (module.equalsIgnoreCase("AUDIT"))
                    stringBuilder.append("<th>Logs Tracked From</th><th>Logs Tracked Till</th><th>Logs Collected Till</th>");
                stringBuilder.append("<th>Time Taken</th><th class=\"hide\">Actual Time Taken</th><th>Count</th><th>Status</th>");
                if (module.equalsIgnoreCase("AUDIT"))
                    stringBuilder.append("<th class=\"hide\">Logs Tracked From</th><th class=\"hide\">Logs Tracked Till</th><th class=\"hide\">Logs Collected Till</th>");
                stringBuilder.append("<th class=\"hide\">Start Time</th><th class=\"hide\">Collection Time</th><th class=\"hide\">End Time</th>");
                stringBuilder.append("</tr>");
                int sNo = 1;
                Iterator<Row> rows = obj.getRows("O365DataCollectionPerformanceMonitor");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String name = (String) row.get("NAME");
                    Long accountId = (Long) row.get("O365_ACCOUNT_ID");
                    Long startTime = (Long) row.get("START_TIME");
                    Long endTime = (Long) row.get("END_TIME");
                    Long logsTrackedFrom = (Long) row.get("LOGS_TRACKED_FROM");
                    Long logsTrackedTill = (Long) row.get("LOGS_TRACKED_TILL");
                    Long logsCollectedTill = (Long) row.get("LOGS_COLLECTED_TILL");
                    Long collectionStartTime = (Long) row.get("COLLECTION_START_TIME");
                    // A null time becomes a null Date, which StringBuilder appends as the text
                    // null.
                    Date startTimeObj = startTime == null ? null : new Date(startTime);
                    Date endTimeObj = endTime == null ? null : new Date(endTime);
                    Date collectionStartTimeObj = collectionStartTime == null ? null : new Date(collectionStartTime);
                    Date logsTrackedFromObj = logsTrackedFrom == null ? null : new Date(logsTrackedFrom);
                    Date logsTrackedTillObj = logsTrackedTill == null ? null : new Date(logsTrackedTill);
                    Date logsCollectedTillObj = logsCollectedTill == null ? null : new Date(logsCollectedTill);
                    Long totalTimeTaken = (Long) row.get("TOTAL_TIME_TAKEN");
                    Long actualTimeTaken = (Long) row.get("ACTUAL_TIME_TAKEN");
                    String readableTotalTimeTaken = totalTimeTaken == null ? null : com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(totalTimeTaken);
                    String readableActualTimeTaken = actualTimeTaken == null ? null : com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(actualTimeTaken);
                    Long recordCount = (Long) row.get("RECORD_COUNT");
                    // STATUS -1 prints Failure, and any other value prints Success. A null STATUS
                    // throws when unboxed, and the catch below ends the table.
                    String collectionStatus = ((Long) row.get("STATUS")) == (-1) ? "Failure" : "Success";
                    stringBuilder.append("<tr><td>").append(sNo++)
                            .append("</td><td>").append(name)
                            .append("</td><td>").append(accountId)
                            .append("</td><td>").append(startTimeObj);
                    stringBuilder.append("</td><td class=\"hide\">").append(collectionStartTimeObj)
                            .append("</td><td>").append(endTimeObj)
                            .append("</td>");
                    if (module.equalsIgnoreCase("AUDIT"))
                        stringBuilder
                                .append("<td>").append(logsTrackedFromObj).append("</td>")
                                .append("<td>").append(logsTrackedTillObj).append("</td>")
                                .append("<td>").append(logsCollectedTillObj).append("</td>");
                    stringBuilder
                            .append("<td>").append(readableTotalTimeTaken).append("</td>");
                    stringBuilder
                            .append("<td class=\"hide\">").append(readableActualTimeTaken).append("</td>");
                    stringBuilder
                            .append("<td>").append(recordCount)
                            .append("</td><td>").append(collectionStatus).append("</td>");
                    // The raw-millisecond copies are appended in the same order as the hidden
                    // headers, after the status cell.
                    if (module.equalsIgnoreCase("AUDIT"))
                        stringBuilder.append("<td class=\"hide\">")
                                .append(logsTrackedFrom).append("</td>")
                                .append("<td class=\"hide\">").append(logsTrackedTill).append("</td>")
                                .append("<td class=\"hide\">").append(logsCollectedTill).append("</td>");
                    stringBuilder.append("<td class=\"hide\">").append(startTime).append("</td>")
                            .append("<td class=\"hide\">").append(collectionStartTime).append("</td>")
                            .append("<td class=\"hide\">").append(endTime)
                            .append("</tr>");
                }
                stringBuilder.append("</table>");
            } else {
                // Printed in place of a table when no row matches.
                stringBuilder.append("No entries found.");
            }
        } catch (Exception e) {
            // Errors are logged with the module name, and any partial table stays in the builder.
            CommonConstants.customLogger.log(Level.INFO, "CustomOptionsHandler - Error occurred while fetching collection summary for " + module, e);
        }
    }
}
