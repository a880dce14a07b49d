/*
 * Gathers Office 365 monitoring results for one account and turns them into stored rows, overview
 * figures and alert mails. generateEndPointData probes each configured URL directly, or each host
 * and port through a PowerShell TCP script, and writes one severity-rated row per parameter into
 * the result table mapped to its monitor profile. generateServiceData pulls service-health events
 * from Graph or from a PowerShell script, keeps O365ServiceIncidents current through an
 * occurrence-key lifecycle, and writes per-feature severity rows. updateOverviewTable and
 * sendRealTimeAlert read back the rows stored under a given generation id, so they only see data
 * the generate methods have already written. Result tables are always found through
 * O365MonitorProfileVsTables, which maps a monitor profile id to a table name.
 */
package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.UserCredential;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitoringDataHandler {

    /**
     * Severity stored for a row with no advisory or incident. The endpoint code writes the same
     * value as a literal -1, the overview counts treat -1 as healthy, and deleteOldRecord uses
     * this value to prune only healthy rows.
     */
    public static final Integer HEALTHY = -1;
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Probes every parameter of the account's enabled service-parameter report profiles and stores
     * one result row per probed parameter under genId. Rows collect in a single DataObject and are
     * added in one call at the end. Any exception is logged and swallowed, so a failure part way
     * through stores nothing for the whole run and the caller still sees a normal return.
     */
    public static void generateEndPointData(Long accountId, Object genId) throws Exception {

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        // The connection stays open for the whole method because the DataSet below is read row by
        // row while probes run. The finally block closes both.
        Connection connection = relationalAPI.getConnection();
        DataSet ds = null;
        try {

            JSONObject proxySettings = null;
            // Proxy settings are loaded only when PSNativeHandler reports a proxy. Otherwise null
            // is passed on to RestAPIUtil.createConnection for the HTTP probes.
            if (PSNativeHandler.proxyConfigured) {
                proxySettings = ProxyHandler.getProxySettings();
            }
            // The account details supply O365_ACCOUNT, whose first label replaces %domain% in
            // endpoint values.
            JSONObject accDetail = Office365Handler.getAccountDetails(accountId);

            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            // Builds the inner query that picks the report profile ids to probe. A profile
            // qualifies when it belongs to this account, is enabled, has the service-parameter
            // report type, and its monitor profile has DEPRECATION_STATUS 0.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            selectQuery.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, 0)
                    .and(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), true, 0)
                    .and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorConstants.SERVICE_PARAMS, 0);
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 0, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));

            // Wrapping the inner query as a DerivedColumn lets it act as the value set in later
            // criteria. The parameter query and the polling-settings fetch then filter on it
            // inside the database, with no separate fetch of ids.
            DerivedColumn dc = new DerivedColumn("MONITOR_REPORT_PROFILE_ID", selectQuery);

            // The main query returns one row per parameter and report-profile pairing reached
            // through the two mapping tables. Each row carries all parameter columns plus the
            // owning MONITOR_PROFILE_ID and MONITOR_REPORT_PROFILE_ID, which the loop needs to
            // find polling settings and the target table.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorParameters"));
            Join paramMapJoin = new Join("O365MonitorParameters", "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);
            Join profileReportJoin = new Join("O365MonitorProfileVsParameters", "O365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), dc, 8));
            sq.addJoin(paramMapJoin);
            sq.addJoin(profileReportJoin);
            sq.addSelectColumn(Column.getColumn("O365MonitorParameters", "*"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"));
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"));

            ds = relationalAPI.executeQuery(sq, connection);

            // Every profile-to-table mapping is loaded, together with the polling settings of the
            // selected report profiles, into one in-memory DataObject. This lets each loop pass
            // look them up with getRow instead of querying again.
            DataObject tableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", (Criteria) null);
            tableObj.append(CommonUtil.getPersistence().get("O365MonitorProfilePollingSettings", new Criteria(Column.getColumn("O365MonitorProfilePollingSettings", "MONITOR_REPORT_PROFILE_ID"), dc, 8)));

            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            // Each pass probes one parameter, repeats the probe until its state is confirmed, then
            // builds at most one result row.
            while (ds.next()) {

                int statusCode = 0;
                String responseMessage = "";
                Boolean isConnected = false;
                Long responseTime = null;

                // A PARAMETER_TYPE equal to SERVICE_URL_PARAMS selects an HTTP request. Any other
                // type selects the PowerShell TCP connect, which also reads the PORT column.
                Boolean isUrl = (ds.getAsLong("PARAMETER_TYPE") == MonitorConstants.SERVICE_URL_PARAMS);

                String endPoint = ds.getAsString("PARAMETER_VALUE");
                endPoint = endPoint.replace("%domain%", accDetail.optString("O365_ACCOUNT", null).split("\\.")[0]);

                // Polling settings are matched by report profile id. Without a settings row the
                // defaults apply: confirmation counts of 1 in both directions, an advisory
                // threshold of 1000 ms, an incident threshold of 2000 ms, and a poll timeout of
                // 3000 ms.
                Row pollSettingRow = tableObj.getRow("O365MonitorProfilePollingSettings", new Criteria(Column.getColumn("O365MonitorProfilePollingSettings", "MONITOR_REPORT_PROFILE_ID"), ds.getValue("MONITOR_REPORT_PROFILE_ID"), 0));
                Long downToUpConformation = (pollSettingRow != null) ? (Long) pollSettingRow.get("DOWN_TO_UP_FREQUENCY") : 1L;
                Long upToDownConformation = (pollSettingRow != null) ? (Long) pollSettingRow.get("UP_TO_DOWN_FREQUENCY") : 1L;
                Long advisoryResponseTime = (pollSettingRow != null) ? (Long) pollSettingRow.get("ADVISORY_THRESHOLD_GT") : 1000L;
                Long incidentResponseTime = (pollSettingRow != null) ? (Long) pollSettingRow.get("INCIDENT_THRESHOLD_GT") : 2000L;
                Integer pollTimeOut = (pollSettingRow != null) ? Integer.parseInt(pollSettingRow.get("POLLING_TIMEOUT").toString()) : 3000;
                // retryCount is how many more polls remain before the loop stops. checkedCount
                // counts polls made so far. prevState holds the previous poll's connected flag, so
                // a change of state can be detected.
                Long retryCount = 0L;
                Long checkedCount = 0L;
                Boolean prevState = false;

                // Poll again until the current state has been seen as often as the confirmation setting requires
                do {
                    if (isUrl) {
                        HttpURLConnection urlcon = null;
                        try {
                            // Timing starts before the connection is created, so the response time
                            // covers connection setup as well as receiving the status line.
                            Long startTime = System.currentTimeMillis();
                            URLWrapper url = new URLWrapper(endPoint);
                            // The poll timeout is handed to the URL wrapper as its connect timeout
                            // before the connection is opened.
                            url.setConnectTimeout(pollTimeOut);

                            urlcon = RestAPIUtil.createConnection(url, proxySettings);
                            // getResponseCode is what actually sends the request. Any failure,
                            // such as a timeout, an unknown host or a refused connection, lands in
                            // the catch below, where the exception's toString becomes
                            // responseMessage. The failure classification further down matches on
                            // substrings of that text.
                            statusCode = urlcon.getResponseCode();
                            responseMessage = urlcon.getResponseMessage();
                            isConnected = true;
                            responseTime = System.currentTimeMillis() - startTime;
                            urlcon.disconnect();
                        } catch (Exception e) {
                            // On failure statusCode keeps its earlier value. On the first poll
                            // that is 0, which is later stored as a null STATUS_CODE.
                            responseMessage = e.toString();
                            isConnected = false;
                        }

                    } else {
                        // The host goes into a single-quoted PowerShell string through
                        // escapeSingleQuoted, and the port passes through Integer.parseInt, so
                        // only digits reach the script. The script starts an async TCP connect and
                        // waits up to the timeout. It emits one object with IS_CONNECTED,
                        // RESPONSE_TIME and RESPONSE_MESSAGE only when the wait finishes in time;
                        // on a timeout it adds just IS_CONNECTED and IS_TIMEDOUT.
                        String cmdlet = "$Computername = '" + escapeSingleQuoted(endPoint) + "'; "
                                + "[int]$Port  = " + Integer.parseInt(ds.getValue("PORT").toString()) + "; "
                                + "$TCPTimeout = " + pollTimeOut + "; "
                                + "$StopWatch = new-object system.diagnostics.stopwatch; "
                                + "$Object = New-Object PSObject; "
                                + "$TCPClient  = New-Object  -TypeName   System.Net.Sockets.TCPClient; $StopWatch.start(); $AsyncResult  = $TCPClient.BeginConnect($Computername,$port,$null,$null); $Wait = $AsyncResult.AsyncWaitHandle.WaitOne($TCPtimeout); "
                                + "If ($Wait) {try {$TCPClient.EndConnect($AsyncResult); } catch {$Issue  = $_.ToString(); } finally {$StopWatch.stop(); $Object | add-member Noteproperty IS_CONNECTED $TCPClient.Connected -Force; $Object | add-member Noteproperty RESPONSE_MESSAGE $Issue -Force; "
                                + "$Object | add-member Noteproperty IS_TIMEDOUT $false -Force; $Object | add-member Noteproperty RESPONSE_TIME $StopWatch.ElapsedMilliseconds -Force; } } else {$StopWatch.stop(); "
                                + "$Object | add-member Noteproperty IS_CONNECTED $TCPClient.Connected -Force; $Object | add-member Noteproperty IS_TIMEDOUT $true -Force; } $TCPClient.Dispose(); $Object |select IS_CONNECTED,RESPONSE_TIME,RESPONSE_MESSAGE,IS_TIMEDOUT; ";
                        NativeException ne = new NativeException();
                        // Output columns are named by ENDPOINT_NATIVE_COLUMNS. Errors collected in
                        // ne are only logged; the outcome is still taken from the returned rows.
                        List<Hashtable> serviceResponse = PSNativeHandler.execPSCommand(cmdlet, MonitorConstants.ENDPOINT_NATIVE_COLUMNS, ne);
                        if (ne != null && ne.getErrors() != null) {
                            logger.log(Level.INFO, ne.getErrors().toString());
                        }
                        // When several objects come back, the last one decides the values. When
                        // none come back, isConnected and responseTime keep the values from the
                        // previous poll, or false and null on the first poll.
                        for (Hashtable data : serviceResponse) {
                            isConnected = Boolean.parseBoolean(data.get("IS_CONNECTED").toString());
                            // RESPONSE_TIME is parsed only when connected, because the timeout
                            // path of the script never adds that property.
                            responseTime = isConnected ? Long.parseLong(data.get("RESPONSE_TIME").toString()) : null;
                            if (data.containsKey("RESPONSE_MESSAGE")) {
                                responseMessage = (String) data.get("RESPONSE_MESSAGE");
                            }
                        }

                    }
                    checkedCount++;
                    // The count is reset on the first poll and whenever the state flips. For
                    // example, with a confirmation count of 1 and a stable state: poll 1 sets
                    // retryCount to 1, the decrement leaves 0, so poll 2 runs, and the next
                    // decrement reaches -1 and ends the loop. A stable state therefore takes count
                    // + 1 polls, and each flip restarts the count with the other direction's
                    // setting.
                    if (checkedCount == 1 || prevState != isConnected) {
                        if (isConnected) {
                            retryCount = downToUpConformation;
                        } else {
                            retryCount = upToDownConformation;
                        }
                    }
                    prevState = isConnected;
                } while ((--retryCount) >= 0);

                // The result table is chosen by monitor profile. A parameter whose profile has no
                // table mapping is still probed, but no row is written for it.
                Row tableRow = tableObj.getRow("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), ds.getAsLong("MONITOR_PROFILE_ID"), 0));

                if (tableRow != null) {
                    String tableName = tableRow.get("TABLE_NAME").toString();
                    String message = "";
                    Boolean status = isConnected;
                    Row row = new Row(tableName);
                    if (isUrl) {
                        // A URL counts as up only when it connected and the status code is between
                        // 200 and 400 inclusive. So 302 is up, while 404 sets status to false and
                        // the row goes through the failure classification. There a response
                        // message such as Not Found matches no pattern and yields
                        // unable_to_connect with ADVISORY.
                        status = isConnected ? (statusCode >= 200 && statusCode <= 400) : isConnected;
                        // For URLs, AVAILABILITY holds the server's response message text when
                        // connected. Otherwise it holds the localized not-available text. TCP rows
                        // store a localized up or down label instead.
                        row.set("AVAILABILITY", isConnected && responseMessage != null ? responseMessage : rb.getString("o365.monitoring.endpoint.not_available"));
                    } else {
                        row.set("AVAILABILITY", status ? rb.getString("o365.monitoring.endpoint.status_up") : rb.getString("o365.monitoring.endpoint.status_down"));
                    }
                    row.set("GENERATION_ID", genId);
                    row.set("PARAMETER_ID", ds.getValue("PARAMETER_ID"));
                    // Response time is stored only for an up row and is 0 otherwise. STATUS_CODE
                    // is null when no HTTP status was ever received, which is always the case for
                    // TCP probes.
                    row.set("RESPONSE_TIME", status ? responseTime : 0L);
                    row.set("RESPONSE_STATUS", status);
                    row.set("STATUS_CODE", statusCode != 0 ? statusCode : null);
                    Long severity;
                    // An up row starts healthy (-1) and is raised by thresholds that are strictly
                    // greater or less than. With thresholds of 1000 and 2000 ms: 1500 ms gives
                    // ADVISORY, 2500 ms gives INCIDENT, and a value of exactly 1000 or exactly
                    // 2000 stays healthy.
                    if (status) {
                        message = "o365.monitoring.endpoint.available";
                        severity = -1L;
                        // TCP rows are judged on response time alone. URL rows check the
                        // status-code ranges first, and only then the response time.
                        if (!isUrl) {
                            if (responseTime > advisoryResponseTime && responseTime < incidentResponseTime) {
                                severity = MonitorConstants.ADVISORY;
                                message = "o365.monitoring.endpoint.taking_more_time";
                            } else if (responseTime > incidentResponseTime) {
                                severity = MonitorConstants.INCIDENT;
                                message = "o365.monitoring.endpoint.taking_more_time";
                            }

                        } else if (statusCode >= 400 && statusCode < 500) {
                            severity = MonitorConstants.ADVISORY;
                            // In both status-code branches the message holds the server's own
                            // response text rather than a bundle key, and it is still passed to
                            // rb.getString when the row is stored.
                            message = responseMessage;
                        } else if (statusCode >= 500 && statusCode < 600) {
                            severity = MonitorConstants.INCIDENT;
                            message = responseMessage;
                        } else if (responseTime > advisoryResponseTime && responseTime < incidentResponseTime) {
                            severity = MonitorConstants.ADVISORY;
                            message = "o365.monitoring.endpoint.taking_more_time";
                        } else if (responseTime > incidentResponseTime) {
                            severity = MonitorConstants.INCIDENT;
                            message = "o365.monitoring.endpoint.taking_more_time";
                        }
                    } else {
                        // A down row is classified by substrings of the exception text or
                        // PowerShell message, and the first match wins. A refused connection or a
                        // timeout or reset gives INCIDENT. A blocked port or an unknown host gives
                        // ADVISORY. A null message is treated as empty and falls through to
                        // unable_to_connect with ADVISORY.
                        String responseMess = (responseMessage != null) ? responseMessage : "";
                        if (responseMess.contains("target machine actively refused")) {
                            message = "o365.monitoring.endpoint.no_endpoint";
                            severity = MonitorConstants.INCIDENT;
                        } else if (responseMess.contains("connected host has failed to respond") || responseMess.contains("access a socket in a way forbidden by its access permissions")) {
                            message = "o365.monitoring.endpoint.port_blocked";
                            severity = MonitorConstants.ADVISORY;
                        } else if (responseMess.contains("No such host is known") || responseMess.contains("UnknownHostException")) {
                            message = "o365.monitoring.endpoint.no_endpoint";
                            severity = MonitorConstants.ADVISORY;
                        } else if (responseMess.contains("Connection timed out") || responseMess.contains("connect timed out") || responseMess.contains("Connection reset")) {
                            message = "o365.monitoring.endpoint.connection_timed_out";
                            severity = MonitorConstants.INCIDENT;
                        } else {
                            message = "o365.monitoring.endpoint.unable_to_connect";
                            severity = MonitorConstants.ADVISORY;
                        }
                    }

                    // The chosen message key is localized here, and severity is set last, so every
                    // branch above must assign both message and severity.
                    row.set("RESPONSE_MESSAGE", rb.getString(message));
                    row.set("SEVERITY", severity);
                    dObj.addRow(row);
                }

            }
            // One add call writes every row built in the loop. An empty dObj is passed as well
            // when no parameter had a mapped table.
            CommonUtil.getPersistence().add(dObj);
        } catch (Exception ex) {
            logger.log(Level.INFO, "MonitoringDataHandler:: Exception in generateEndPointData() ", ex);
        } finally {
            // Runs on success and on failure, closing the DataSet and returning the connection.
            DBUtil.safeClose(connection, ds);
        }
    }

    /**
     * Fetches service health from Microsoft Graph with an app token and returns rows keyed like
     * the PowerShell output, so generateServiceData can handle both sources the same way. Two
     * calls are made: one for unresolved issues and one for services that are currently
     * operational. Throws when REST details are missing, the app status is not enabled, or either
     * call reports IS_ERROR.
     */
    private static List<Hashtable> getServiceDataByRestAPI(JSONObject accDetail) throws Exception {
        logger.info("Going to get Service Health Data using Rest API");

        List<Hashtable> serviceResponse = null;
        JSONObject restApiDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accDetail.getLong("O365_ACCOUNT_ID"), true);
        String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS");
        // Both the stored REST details and an enabled app status are needed. Otherwise the
        // exception message is the bundle key that callers report for a disabled REST setup.
        if (restApiDetails != null && MSRestAPIHandler.restAPIEnabled(azureADAppStatus)) {
            Environment environment = Environment.getEnvironmentName(accDetail.optString("AZURE_ENVIRONMENT", null));

            AppCredential credential = CredentialManager.getAppCredentialFor(restApiDetails);
            // The token is requested for the environment's Graph resource, and both requests go to
            // that same base URL.
            String authToken = credential.getToken(environment.msGraph());

            //To get all unresolved issues
            RestAPIRequest request = new RestAPIRequest(environment.msGraph(), environment.msGraph() + "v1.0/admin/serviceAnnouncement/issues");
            // Only issues whose isResolved is not true are returned, newest end time first.
            request.setQuery("$filter", "isResolved ne true");
            request.setQuery("$orderby", "endDateTime desc");
            JSONObject resultObj = new JSONObject();
            logger.fine("Service health request - " + request.getUrl() + "?$filter=isResolved ne true&$orderBy=endDateTime desc");
            // makeRestCall does not throw on API errors; it marks resultObj with IS_ERROR and
            // ORIGINAL_MESSAGE, which is why both result objects are checked below.
            RestAPIUtil.makeRestCall(authToken, resultObj, request, accDetail.getLong("O365_ACCOUNT_ID"));

            //To get all services that are operational
            RestAPIRequest operationalRequest = new RestAPIRequest(environment.msGraph(), environment.msGraph() + "v1.0/admin/serviceAnnouncement/healthOverviews");
            // Operational services come back without startDateTime, so parseServiceResponse gives
            // them HEALTHY severity and no EVENT_ID. A service with open issues is absent from
            // this list and appears only through the issues list.
            operationalRequest.setQuery("$filter", "status eq 'serviceOperational'");
            JSONObject operationalResultObj = new JSONObject();
            logger.fine("All service request - " + operationalRequest.getUrl() + "?$filter=status eq 'serviceOperational'");
            RestAPIUtil.makeRestCall(authToken, operationalResultObj, operationalRequest, accDetail.getLong("O365_ACCOUNT_ID"));

            if (resultObj.optBoolean("IS_ERROR") || operationalResultObj.optBoolean("IS_ERROR")) {
                // When both calls fail, the message from the issues call is the one thrown.
                throw new Exception(resultObj.optBoolean("IS_ERROR") ? resultObj.getString("ORIGINAL_MESSAGE") : operationalResultObj.getString("ORIGINAL_MESSAGE"));
            }

            // The issues come first in the combined array, then the operational overviews, and
            // generateServiceData processes entries in that order.
            JSONArray resultArray = JSONUtil.concatJSONArray(resultObj.getJSONArray("value"), operationalResultObj.getJSONArray("value"));
            serviceResponse = parseServiceResponse(resultArray);

        } else {
            logger.info("Application not succeeded");
            throw new Exception("o365.admin.sch_rep.restapi_disabled");
        }

        return serviceResponse;

    }

    /**
     * Collects service-health events through one PowerShell script run, for accounts handled on
     * the credential-based path. It returns rows whose columns are named by SERVICE_NATIVE_COLUMNS
     * and throws only when the script returns nothing and reports an error message.
     */
    private static List<Hashtable> getServiceDataByAzure(JSONObject accDetail) throws Exception {

        List<Hashtable> serviceResponse = null;

        Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accDetail));
        // The user credential issues a token for the environment's portal endpoint, and the script
        // sends that token as a Bearer header.
        UserCredential credentials = CredentialManager.getUserCredentialFor(accDetail, "YOUR_APP_ID");

        JSONObject proxySettings = null;
        String endpoint = env.portalEndpoint();
        String authToken = credentials.getToken(endpoint);
        String proxyString = "";
        String proxyStringForRestCall = "";
        if (proxySettings != null) {
            String proxyHost = proxySettings.optString("SERVER_NAME");
            String proxyPort = proxySettings.optString("PORT");
            String userName = proxySettings.optString("USER_NAME");
            String password = proxySettings.optString("PASSWORD");
            Integer.parseInt(proxyPort);
            proxyString = "$proxy='http://" + escapeSingleQuoted(proxyHost) + ":" + proxyPort + "';";
            proxyStringForRestCall = " -Proxy $proxy";

            if (userName != null && !userName.equals("")) {
                proxyString = proxyString + "$secPasswd=ConvertTo-SecureString '" + escapeSingleQuoted(password) + "' -AsPlainText -Force;$prCreds=New-Object System.Management.Automation.PSCredential -ArgumentList '" + escapeSingleQuoted(userName) + "',$secPasswd;";
                proxyStringForRestCall = proxyStringForRestCall + " -ProxyCredential $prCreds ";
            }
        }

        // The script reads portal service-health status covering 7 days and emits one object for
        // each unresolved incident or advisory. Times are converted to epoch milliseconds by
        // taking the timespan from 1970-01-01 in UTC and flooring it, matching the new
        // Timestamp(long) calls later. It then registers with the tenant-communications service
        // using the account name and password, both escaped for single quotes. It emits a healthy
        // placeholder, with SEVERITY -1 and null event fields, for every service feature not
        // already listed in $addedFeatures under the key service-feature.
        String cmdlt = proxyString + "[Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12;$headers = (@{authorization=\"Bearer " + authToken + "\"}); $healthStatus = Invoke-RestMethod "
                + " " + proxyStringForRestCall + " "
                + " -ContentType \"application/json\" -Method Get -Uri \"" + endpoint + "/admin/api/servicehealth/status/all?historyDays=7\" -Headers $headers; $serviceHealth = $healthStatus.ServiceStatus;"
                + "$excludeServices=@(); $officeServiceHealthEvents=@(); $addedFeatures=@(); $utcConv = Get-Date -Date \"01/01/1970\"; foreach ($service in $serviceHealth) {if($excludeServices -notcontains $service.Name) {"
                + "$incidents=$service.MessagesByClassification.Incidents; $advisories=$service.MessagesByClassification.Advisories; $allEvents=$incidents+$advisories; foreach($events in $allEvents) {if($excludeServices "
                + "-notcontains $service.Name  -and $events.MessageStatus.IsResolved -eq $false){$obj = New-Object System.Object; $lastUpdatedTime = ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $events.LastUpdatedTime).ToUniversalTime()).TotalMilliSeconds));"
                + " $endTime = $null;$startTime = ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $events.StartTime).ToUniversalTime()).TotalMilliSeconds));"
                + " if($events.EndTime -ne $null) {$endTime= ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $events.EndTime).ToUniversalTime()).TotalMilliSeconds)); }"
                + " $obj| Add-Member -Type NoteProperty -Name \"SERVICE_NAME\" -Value $service.Name; $obj| Add-Member -Type NoteProperty -Name \"AFFECTED_TENANTS_COUNT\" -Value $events.AffectedTenantCount; "
                + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_REGIONS\" -Value ($events.AffectedRegions|ConvertTo-Json); $obj| Add-Member -Type NoteProperty -Name \"AFFECTED_USERS_COUNT\" -Value $events.AffectedUserCount;"
                + " $obj| Add-Member -Type NoteProperty -Name \"SEVERITY\" -Value $events.Classification; $obj| Add-Member -Type NoteProperty -Name \"END_TIME\" -Value $endTime; $obj| Add-Member -Type NoteProperty -Name \"FEATURE_NAME\""
                + " -Value $events.FeatureDisplayName; $obj| Add-Member -Type NoteProperty -Name \"EVENT_ID\" -Value $events.Id; $obj| Add-Member -Type NoteProperty -Name \"USER_IMPACT\" -Value $events.ImpactDescription; "
                + "$obj| Add-Member -Type NoteProperty -Name \"LAST_UPDATED_TIME\" -Value $lastUpdatedTime; $obj| Add-Member -Type NoteProperty -Name \"MESSAGES\" -Value ($events.Messages|ConvertTo-Json);"
                + " $obj| Add-Member -Type NoteProperty -Name \"POST_INCIDENT_URL\" -Value $events.PostIncidentDocumentUrl; $obj| Add-Member -Type NoteProperty -Name \"START_TIME\" -Value $startTime;"
                + " $obj| Add-Member -Type NoteProperty -Name \"TITLE\" -Value $events.Title; $obj| Add-Member -Type NoteProperty -Name \"STATUS\" -Value $events.MessageStatus.DisplayName; $obj| Add-Member -Type NoteProperty -Name "
                + "\"STATUS_ID\" -Value $events.MessageStatus.Id; $obj| Add-Member -Type NoteProperty -Name \"IS_RESOLVED\" -Value $events.MessageStatus.IsResolved; $officeServiceHealthEvents +=$obj; "
                + "$addedFeatures += $service.Name+\"-\"+$events.FeatureDisplayName; } } } }; $credential = (@{userName='" + escapeSingleQuoted(accDetail.optString("ACCOUNT_NAME", null)) + "'; password='" + escapeSingleQuoted(accDetail.optString("PASSWORD", null)) + "'; } |  convertto-json).tostring();"
                + " $cookie = (Invoke-RestMethod  " + proxyStringForRestCall
                + "  -contentType \"application/json\" -method Post -uri \"https://api.admin.microsoftonline.com/shdtenantcommunications.svc/Register\" -body $credential).RegistrationCookie;"
                + " $getEvents = (@{lastCookie=$cookie; preferredEventTypes=@(0,1,2,3,4,5,6,7,8,9,10)} | convertto-json).tostring(); $serviceDetails  = (Invoke-RestMethod  " + proxyStringForRestCall
                + "  -contenttype \"application/json\" -method Post -uri \"https://api.admin.microsoftonline.com/shdtenantcommunications.svc/GetServiceInformation\" -body $getEvents); foreach($service in $serviceDetails)"
                + " {if($excludeServices  -notcontains $service.ServiceName) {"
                + "$serviceName = $service.ServiceName; $features = $service.FeatureNames; foreach($feature in $features) {$serviceFeatureName = $serviceName+\"-\"+$feature; if($addedFeatures -contains $serviceFeatureName) {continue; }"
                + " $obj = New-Object System.Object; $obj| Add-Member -Type NoteProperty -Name \"SERVICE_NAME\" -Value $serviceName; $obj| Add-Member -Type NoteProperty -Name \"FEATURE_NAME\" -Value $feature; "
                + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_TENANTS_COUNT\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"AFFECTED_REGIONS\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_USERS_COUNT\" -Value 0; $obj| Add-Member -Type NoteProperty -Name \"SEVERITY\" -Value -1; $obj| Add-Member -Type NoteProperty -Name \"END_TIME\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"EVENT_ID\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"USER_IMPACT\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"LAST_UPDATED_TIME\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"MESSAGES\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"POST_INCIDENT_URL\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"START_TIME\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"TITLE\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"STATUS\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"STATUS_ID\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"IS_RESOLVED\" -Value $null; if($service -ne $null) {$officeServiceHealthEvents +=$obj; } } } }$officeServiceHealthEvents;";

        NativeException ne = new NativeException();
        // A null or empty result is returned as is unless ne carries an error message. A run with
        // no open events and no feature list therefore yields an empty or null list rather than an
        // exception.
        serviceResponse = PSNativeHandler.execPSCommand(cmdlt, MonitorConstants.SERVICE_NATIVE_COLUMNS, ne);
        if (serviceResponse == null || serviceResponse.isEmpty()) {
            if (ne != null && ne.getErrorMessage() != null) {
                throw new Exception("Service Data fetching error : " + ne.getErrorMessage());
            }
        }
        return serviceResponse;

    }

    /**
     * Doubles each single-quote character, which is how a single-quoted PowerShell string
     * represents a literal quote. For example, O'Brien becomes O''Brien, so the value cannot close
     * the string early. A null input returns null.
     */
    private static String escapeSingleQuoted(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // PowerShell also accepts the typographic single quotes U+2018, U+2019, U+201A and
            // U+201B as string delimiters, so those are doubled as well, each keeping its own
            // character.
            if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B') {
                sb.append(c);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Fetches service-health entries, updates O365ServiceIncidents, and writes per-feature
     * severity rows for each service that has a service-monitor profile with a mapped table.
     * Incident changes and new result rows share messageDobj, which is saved at the end. A new
     * incident row is saved as soon as it is built, because its INCIDENT_ID is read right after.
     */
    public static void generateServiceData(Object genId, Long accountId) throws Exception {
        List<Hashtable> serviceResponse = null;
        JSONObject accDetail = Office365Handler.getAccountDetails(accountId);
        try {
            String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS");
            // An enabled app status means REST is used. Otherwise an account with ACCOUNT_NAME and
            // IS_MFA_ENABLED uses the PowerShell path. Any other account throws the disabled-REST
            // key, which the catch below rethrows.
            if (MSRestAPIHandler.restAPIEnabled(azureADAppStatus)) {
                serviceResponse = getServiceDataByRestAPI(accDetail);
            } else if (accDetail.has("ACCOUNT_NAME") && accDetail.optBoolean("IS_MFA_ENABLED")) {
                // USER_NAME is copied from ACCOUNT_NAME before accDetail is passed to
                // getServiceDataByAzure.
                accDetail.put("USER_NAME", accDetail.get("ACCOUNT_NAME"));
                serviceResponse = getServiceDataByAzure(accDetail);

            } else {
                throw new Exception("o365.admin.sch_rep.restapi_disabled");
            }
        } catch (Exception e) {
            // After a failure, an account with ACCOUNT_NAME and IS_MFA_ENABLED tries REST once
            // more, even when REST was the source that failed. An exception from that second
            // attempt leaves the method. For every other account the original exception is
            // rethrown.
            logger.log(Level.INFO, e.getMessage(), e);
            if (accDetail.has("ACCOUNT_NAME") && accDetail.optBoolean("IS_MFA_ENABLED")) {
                serviceResponse = getServiceDataByRestAPI(accDetail);
            } else {
                throw e;
            }
        }

        // Event ids are gathered first so that every stored incident row for these events is
        // loaded in one query, not one query per entry.
        List<String> eventIds = new ArrayList<>();
        for (Hashtable data : serviceResponse) {
            if (data.get("EVENT_ID") != null && StringUtils.isNotBlank(data.get("EVENT_ID").toString())) {
                eventIds.add(data.get("EVENT_ID").toString());
            }
        }
        // This query filters only on EVENT_ID. The loop narrows matches by last-updated time and
        // account in memory, and the same DataObject later gathers the new result-table rows.
        DataObject messageDobj = CommonUtil.getPersistence().get("O365ServiceIncidents", new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"), eventIds.toArray(), 8));
        // One profile query is shared across entries. Its criteria are reset at the top of each
        // pass, because the service-name condition is ANDed onto them further down.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
        sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));
        sq.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_ID"));
        sq.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));
        sq.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsParameters", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
        sq.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
        DataObject profilevsTableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", (Criteria) null);

        // Each entry is one event, or one healthy placeholder or operational service. Entries
        // without an EVENT_ID skip the incident handling and leave incidentId null.
        for (Hashtable data : serviceResponse) {

            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), MonitorConstants.SERVICE_MONITOR, 0));
            String eventId = (String) data.get("EVENT_ID"), serviceName = (String) data.get("SERVICE_NAME"), featureName = (String) data.get("FEATURE_NAME");
            Object incidentId = null;
            if (eventId != null && StringUtils.isNotBlank(data.get("EVENT_ID").toString())) {
                // LAST_UPDATED_TIME is part of the incident match. A new update time from the
                // source therefore gives no match, and a new snapshot row is created for the same
                // event.
                Timestamp lastUpdatedTime = (data.containsKey("LAST_UPDATED_TIME") && StringUtils.isNotBlank(data.get("LAST_UPDATED_TIME").toString())) ? new Timestamp(Long.parseLong(data.get("LAST_UPDATED_TIME").toString())) : null;
                Criteria messageCrit = new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"), eventId, 0).and(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), lastUpdatedTime, 0).and(Column.getColumn("O365ServiceIncidents", "O365_ACCOUNT_ID"), accountId, 0);
                Row messageRow = messageDobj.getRow("O365ServiceIncidents", messageCrit);
                // No stored row has this event, update time and account, so a new snapshot row is
                // built from the entry.
                if (messageRow == null) {

                    messageRow = new Row("O365ServiceIncidents");
                    messageRow.set("AFFECTED_TENANTS_COUNT", data.containsKey("AFFECTED_TENANTS_COUNT") ? data.get("AFFECTED_TENANTS_COUNT") : null);
                    messageRow.set("AFFECTED_USERS_COUNT", data.containsKey("AFFECTED_USERS_COUNT") && StringUtils.isNotBlank(data.get("AFFECTED_USERS_COUNT").toString()) ? data.get("AFFECTED_USERS_COUNT") : null);
                    messageRow.set("AFFECTED_REGIONS", data.containsKey("AFFECTED_REGIONS") ? data.get("AFFECTED_REGIONS") : null);
                    messageRow.set("EVENT_ID", data.get("EVENT_ID"));
                    messageRow.set("LAST_UPDATED_TIME", lastUpdatedTime);
                    messageRow.set("START_TIME", (data.containsKey("START_TIME") && StringUtils.isNotBlank(data.get("START_TIME").toString())) ? new Timestamp(Long.parseLong(data.get("START_TIME").toString())) : null);
                    messageRow.set("END_TIME", (data.containsKey("END_TIME") && StringUtils.isNotBlank(data.get("END_TIME").toString())) ? new Timestamp(Long.parseLong(data.get("END_TIME").toString())) : null);
                    messageRow.set("USER_IMPACT", data.containsKey("USER_IMPACT") ? data.get("USER_IMPACT") : null);
                    messageRow.set("TITLE", data.get("TITLE"));
                    messageRow.set("STATUS", data.get("STATUS"));
                    messageRow.set("STATUS_ID", (data.containsKey("STATUS_ID") && StringUtils.isNotBlank(data.get("STATUS_ID").toString())) ? data.get("STATUS_ID") : null);
                    // The reported IS_RESOLVED value is used when present and non-blank. Otherwise
                    // the event counts as resolved exactly when END_TIME is present.
                    messageRow.set("IS_RESOLVED", (data.get("IS_RESOLVED") != null && StringUtils.isNotBlank(data.get("IS_RESOLVED").toString())) ? data.get("IS_RESOLVED") : (data.containsKey("END_TIME") && StringUtils.isNotBlank(data.get("END_TIME").toString())));
                    messageRow.set("POST_INCIDENT_URL", data.containsKey("POST_INCIDENT_URL") ? data.get("POST_INCIDENT_URL") : null);
                    messageRow.set("O365_ACCOUNT_ID", accountId);
                    JSONArray messages = getMessageAsJson(data.get("MESSAGES"));
                    // Messages are normalized by getMessageAsJson. When it returns null, an empty
                    // JSON array string is stored instead.
                    messageRow.set("MESSAGES", messages != null ? messages.toString() : new JSONArray().toString());

                    Criteria oldIncidentCrit = new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"), eventId, 0).and(Column.getColumn("O365ServiceIncidents", "O365_ACCOUNT_ID"), accountId, 0);

                    // Earlier snapshots of the same event for this account are all set to
                    // EVENT_FINISHED. The new snapshot then becomes FINAL_OCCURRENCE if resolved,
                    // or WAITING_FOR_END if not. With no earlier snapshot it becomes
                    // EVENT_FINISHED when already resolved, or FIRST_TIME_OCCURRENCE otherwise.
                    Iterator oldIncidents = messageDobj.getRows("O365ServiceIncidents", oldIncidentCrit);
                    if (oldIncidents.hasNext()) {
                        while (oldIncidents.hasNext()) {
                            Row oldIncident = (Row) oldIncidents.next();
                            oldIncident.set("OCCURRENCE_KEY", MonitorConstants.EVENT_FINISHED);
                            messageDobj.updateRow(oldIncident);
                        }
                        if (Boolean.valueOf(data.get("IS_RESOLVED").toString())) {
                            messageRow.set("OCCURRENCE_KEY", MonitorConstants.FINAL_OCCURRENCE);
                        } else {
                            messageRow.set("OCCURRENCE_KEY", MonitorConstants.WAITING_FOR_END);
                        }
                    } else {
                        if (Boolean.valueOf(data.get("IS_RESOLVED").toString())) {
                            messageRow.set("OCCURRENCE_KEY", MonitorConstants.EVENT_FINISHED);
                        } else {
                            messageRow.set("OCCURRENCE_KEY", MonitorConstants.FIRST_TIME_OCCURRENCE);
                        }
                    }

                    messageDobj.addRow(messageRow);
                    // The whole DataObject is saved immediately, before INCIDENT_ID is read from
                    // messageRow below.
                    CommonUtil.getPersistence().update(messageDobj);
                } else {
                    // An unchanged snapshot advances by the key it had at the start of this pass.
                    // FIRST_TIME_OCCURRENCE becomes WAITING_FOR_END, or FINAL_OCCURRENCE if the
                    // event is now resolved. WAITING_FOR_END becomes FINAL_OCCURRENCE once the
                    // event is resolved. FINAL_OCCURRENCE becomes EVENT_FINISHED. So a resolved
                    // FIRST_TIME_OCCURRENCE moves straight to FINAL_OCCURRENCE in one run.
                    Long occurrencekey = Long.parseLong(messageRow.get("OCCURRENCE_KEY").toString());
                    if (occurrencekey.equals(MonitorConstants.FIRST_TIME_OCCURRENCE)) {
                        messageRow.set("OCCURRENCE_KEY", MonitorConstants.WAITING_FOR_END);
                    }
                    if (Boolean.valueOf(data.get("IS_RESOLVED").toString()) && (occurrencekey.equals(MonitorConstants.WAITING_FOR_END) || occurrencekey.equals(MonitorConstants.FIRST_TIME_OCCURRENCE))) {
                        messageRow.set("OCCURRENCE_KEY", MonitorConstants.FINAL_OCCURRENCE);
                    }
                    if (occurrencekey.equals(MonitorConstants.FINAL_OCCURRENCE)) {
                        messageRow.set("OCCURRENCE_KEY", MonitorConstants.EVENT_FINISHED);
                    }
                    messageDobj.updateRow(messageRow);
                }
                incidentId = messageRow.get("INCIDENT_ID");
            }

            // Narrows the service-monitor profile query to the entry's service name. An entry
            // whose service has no such profile, or whose profile has no mapped table, writes no
            // feature rows.
            Criteria queryCrit = sq.getCriteria().and(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), serviceName, 0);

            sq.setCriteria(queryCrit);
            DataObject obj = CommonUtil.getPersistence().get(sq);
            Row profileRow = obj.getRow("O365MonitorProfileDetails");
            if (profileRow == null) {
                continue;
            }

            Row tableRow = profilevsTableObj.getRow("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), profileRow.get("MONITOR_PROFILE_ID"), 0));

            if (tableRow == null) {
                continue;
            }

            String tableName = (String) tableRow.get("TABLE_NAME");
            // The clone keeps the current criteria and adds the mapping columns, so the loop
            // visits every parameter of the matched profile. Parameter values are looked up in
            // obj, which was fetched by the uncloned query.
            SelectQuery paramQuery = (SelectQuery) sq.clone();
            paramQuery.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "*"));
            Iterator<Row> rows = CommonUtil.getPersistence().get(paramQuery).getRows("O365MonitorProfileVsParameters", (Criteria) null);
            while (rows.hasNext()) {
                Row profileVsParamRow = rows.next();
                Row paramRow = obj.getRow("O365MonitorParameters", new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_ID"), profileVsParamRow.get("PARAMETER_ID"), 0));
                // The parameter belongs to this entry when its value equals the entry's feature
                // name, ignoring case. Operational-service entries from Graph carry no
                // featureGroup, so none of their parameters match and all receive HEALTHY.
                boolean isCurrenFeature = featureName != null && featureName.equalsIgnoreCase(paramRow.get("PARAMETER_VALUE").toString());
                Criteria crit = new Criteria(Column.getColumn(tableName, "PARAMETER_ID"), profileVsParamRow.get("PARAMETER_ID"), 0);

                // Only rows added earlier in this same call can be found here, since messageDobj
                // was loaded with incident rows only. The first entry for a service writes one row
                // per parameter: its own feature gets the entry's severity and incident, and the
                // others get HEALTHY. Later entries for that service only update their own
                // feature's row, and only when they carry an incident.
                Row tempRow = messageDobj.getRow(tableName, crit);
                // If the stored row already carries an incident id other than this entry's
                // (compared with !=), another row is added for the parameter instead of the
                // existing one being overwritten.
                Boolean newIncident = (tempRow != null && tempRow.get("INCIDENT_ID") != null && tempRow.get("INCIDENT_ID") != incidentId);
                if (tempRow == null || newIncident) {
                    Row row = new Row(tableName);
                    row.set("PARAMETER_ID", profileVsParamRow.get("PARAMETER_ID"));
                    row.set("SEVERITY", isCurrenFeature ? data.get("SEVERITY") : HEALTHY);
                    row.set("INCIDENT_ID", isCurrenFeature ? incidentId : null);
                    row.set("GENERATION_ID", genId);
                    messageDobj.addRow(row);
                } else if (incidentId != null && isCurrenFeature) {
                    Row row = messageDobj.getRow(tableName, crit);
                    row.set("SEVERITY", data.get("SEVERITY"));
                    row.set("INCIDENT_ID", incidentId);
                    messageDobj.updateRow(row);
                }

            }

        }
        // One update persists every feature row and every incident change made after the last
        // immediate save.
        CommonUtil.getPersistence().update(messageDobj);

    }

    /**
     * Converts a raw messages value into a list of {PUBLISHED_TIME, MESSAGE_CONTENT}. The input
     * may be a JSON array, or a single JSON object, which is how ConvertTo-Json writes one
     * message. PowerShell fields PublishedTime and MessageText are used, or Graph fields
     * createdDateTime and description.content. Returns null for null input or on any failure,
     * including an empty string, which fails at charAt.
     */
    public static JSONArray getMessageAsJson(Object messageObj) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONArray messageHistory = new JSONArray();
            if (messageObj == null) {
                return null;
            }
            String messageString = messageObj.toString();
            JSONArray message = new JSONArray();
            if (messageString.charAt(0) == '[' && messageString.charAt(messageString.length() - 1) == ']') {
                message = new JSONArray(messageString);
            } else {
                message.put(new JSONObject(messageString));
            }
            for (int i = 0; i < message.length(); i++) {
                JSONObject data = new JSONObject();
                JSONObject mess = message.getJSONObject(i);
                DateTime dt = DateTime.parse(mess.has("PublishedTime") ? mess.get("PublishedTime").toString() : mess.get("createdDateTime").toString());
                // The published time is passed through TimeZoneHandler.getUTCDate, formatted as
                // yyyy-MM-dd HH:mm:ss, and labelled (UTC).
                data.put("PUBLISHED_TIME", sdf.format(new Timestamp(TimeZoneHandler.getUTCDate(dt.toDate().getTime()).getTime())) + " (UTC)");
                data.put("MESSAGE_CONTENT", new JSONArray());
                String messageContent = mess.has("description") ? mess.getJSONObject("description").get("content").toString() : mess.optString("MessageText", null);
                // Content is split into paragraphs at blank lines, and each paragraph is split at
                // its first ": ". For example, Title: Mail delay, a blank line, then Users may see
                // delays gives [{PARAMETER: Title, VALUE: Mail delay}, {VALUE: Users may see
                // delays}].
                String stringTokens[] = messageContent.split("\\n\\n");
                for (String token : stringTokens) {
                    JSONObject messageParams = new JSONObject();
                    String array[] = token.split(": ", 2);
                    if (array.length >= 2) {
                        messageParams.put("PARAMETER", array[0]);
                        messageParams.put("VALUE", array[1]);
                    } else {
                        messageParams.put("VALUE", token);
                    }
                    // JSONArray.put returns the same array, so this re-put only stores the array
                    // that was just extended.
                    data.put("MESSAGE_CONTENT", data.getJSONArray("MESSAGE_CONTENT").put(messageParams));
                }
                messageHistory.put(data);
            }
            return messageHistory;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * For each service that has both a service-monitor table and an endpoint-monitor table, adds
     * one overview row holding counts and percentages of healthy, advisory and incident parameters
     * under genId, plus an average endpoint response time. Rows are added to the date's existing
     * overview DataObject and saved with one update. Failures are logged, not thrown.
     */
    public static void updateOverviewTable(Long accountId, Timestamp monitoringTime, Long genId) {
        Connection connection = null;
        DataSet ds = null;
        try {

            DataObject dataObject = CommonUtil.getPersistence().get("O365ServiceHealthOverview", new Criteria(Column.getColumn("O365ServiceHealthOverview", "OVERVIEW_DATE"), monitoringTime, 0));
            // The map from getFeatureDetails gives, for each service, the table name under each
            // profile-type key and the profile id under MONITOR_PROFILE_ID followed by the type.
            HashMap<String, JSONObject> featureDetails = getFeatureDetails();
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(2);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            for (Map.Entry<String, JSONObject> data : featureDetails.entrySet()) {
                JSONObject tableDetail = data.getValue();
                // optString returns an empty string when the service has no profile of that type,
                // which is what the isNotBlank checks below rely on.
                String serviceTableName = tableDetail.optString(MonitorConstants.SERVICE_MONITOR.toString());
                String endpointTableName = tableDetail.optString(MonitorConstants.ENDPOINT_MONITOR.toString());
                String serviceName = data.getKey();
                SelectQuery sq = null;
                Criteria crit = null;
                Long total = 0L;
                Row row = null;

                row = new Row("O365ServiceHealthOverview");
                row.set("OVERVIEW_DATE", monitoringTime);
                row.set("O365_SERVICE", serviceName);
                row.set("O365_ACCOUNT_ID", accountId);
                row.set("GENERATION_ID", genId);

                if (StringUtils.isNotBlank(serviceTableName)) {

                    crit = new Criteria(Column.getColumn(serviceTableName, "GENERATION_ID"), genId, 0);
                    sq = new SelectQueryImpl(Table.getTable(serviceTableName));
                    Join paramJoin = new Join(serviceTableName, "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1);
                    sq.addJoin(paramJoin);
                    // Grouping by PARAMETER_ID makes each count a number of distinct parameters
                    // rather than a number of rows.
                    sq.addGroupByColumn(Column.getColumn(serviceTableName, "PARAMETER_ID"));
                    sq.addSelectColumn(Column.getColumn(serviceTableName, "PARAMETER_ID"));
                    crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), tableDetail.get("MONITOR_PROFILE_ID" + MonitorConstants.SERVICE_MONITOR.toString()), 0);

                    // Severity -1, 0 and 1 are counted into the healthy, advisory and incident
                    // columns respectively, each restricted to this generation and this service
                    // profile.
                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(serviceTableName, "SEVERITY"), -1, 0)));
                    int healthy = DBUtil.getUnmodifiedQueryCount(sq);
                    total = total + healthy;
                    row.set("HEALTHY_FEATURES_COUNT", healthy);

                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(serviceTableName, "SEVERITY"), 0, 0)));
                    int advisory = DBUtil.getUnmodifiedQueryCount(sq);
                    total = total + advisory;
                    row.set("ADVISORY_FEATURES_COUNT", advisory);

                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(serviceTableName, "SEVERITY"), 1, 0)));
                    int incident = DBUtil.getUnmodifiedQueryCount(sq);
                    total = total + incident;
                    row.set("INCIDENT_FEATURES_COUNT", incident);

                    // Percentages are stored as strings with at most two decimals, or as 0 when
                    // nothing was counted. For example, healthy 2, advisory 1 and incident 0 give
                    // 66.67, 33.33 and 0.
                    row.set("HEALTHY_FEATURES_PERCENT", total > 0 ? decimalFormat.format(((healthy * 100.0) / (total * 1.0))) : 0);
                    row.set("ADVISORY_FEATURES_PERCENT", total > 0 ? decimalFormat.format(((advisory * 100.0) / (total * 1.0))) : 0);
                    row.set("INCIDENT_FEATURES_PERCENT", total > 0 ? decimalFormat.format(((incident * 100.0) / (total * 1.0))) : 0);
                }

                // total is reset so that endpoint percentages are based only on endpoint counts.
                total = 0L;
                if (StringUtils.isNotBlank(endpointTableName)) {

                    sq = new SelectQueryImpl(Table.getTable(endpointTableName));
                    Join paramJoin = new Join(endpointTableName, "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1);
                    sq.addJoin(paramJoin);
                    sq.addGroupByColumn(Column.getColumn(endpointTableName, "PARAMETER_ID"));
                    sq.addSelectColumn(Column.getColumn(endpointTableName, "PARAMETER_ID"));
                    crit = new Criteria(Column.getColumn(endpointTableName, "GENERATION_ID"), genId, 0);
                    crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), (tableDetail.get("MONITOR_PROFILE_ID" + MonitorConstants.ENDPOINT_MONITOR.toString())), 0);

                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(endpointTableName, "SEVERITY"), -1, 0)));
                    int healthy = DBUtil.getQueryResultCount(sq);
                    total = total + healthy;
                    row.set("HEALTHY_ENDPOINTS_COUNT", healthy);

                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(endpointTableName, "SEVERITY"), 0, 0)));
                    int advisory = DBUtil.getQueryResultCount(sq);
                    total = total + advisory;
                    row.set("ADVISORY_ENDPOINTS_COUNT", advisory);

                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(endpointTableName, "SEVERITY"), 1, 0)));
                    int incident = DBUtil.getQueryResultCount(sq);
                    total = total + incident;
                    row.set("INCIDENT_ENDPOINTS_COUNT", incident);

                    // The count is multiplied by 100 before the float division. For example, 1
                    // healthy out of 4 gives 25, and 1 out of 3 gives 33.33.
                    row.set("HEALTHY_ENDPOINTS_PERCENT", (total > 0) ? decimalFormat.format((float) (healthy * 100) / total) : 0);
                    row.set("ADVISORY_ENDPOINTS_PERCENT", (total > 0) ? decimalFormat.format((float) (advisory * 100) / total) : 0);
                    row.set("INCIDENT_ENDPOINTS_PERCENT", (total > 0) ? decimalFormat.format((float) (incident * 100) / total) : 0);

                    // The average uses a separate query that is not limited to this profile's
                    // parameters. It covers every row of the endpoint table in this generation
                    // that passes the RESPONSE_TIME condition.
                    sq = new SelectQueryImpl(Table.getTable(endpointTableName));
                    Column selectColumn = Column.getColumn(endpointTableName, "RESPONSE_TIME").average();
                    selectColumn.setColumnAlias("AVERAGE_RESPONSE_TIME");
                    sq.addSelectColumn(selectColumn);
                    sq.setCriteria(new Criteria(Column.getColumn(endpointTableName, "RESPONSE_TIME"), 0, 5).and(Column.getColumn(endpointTableName, "GENERATION_ID"), genId, 0));
                    ds = relationalAPI.executeQuery(sq, connection);
                    // Starts at 0 so that the field is set even when the query returns no row or a
                    // null average.
                    row.set("AVERAGE_RESPONSE_TIME", 0);
                    while (ds.next()) {
                        row.set("AVERAGE_RESPONSE_TIME", ds.getValue("AVERAGE_RESPONSE_TIME") != null ? ds.getValue("AVERAGE_RESPONSE_TIME") : 0);
                    }
                    // The result set is closed on each pass so only one stays open. The finally
                    // block covers one left open by an exception.
                    DBUtil.safeClose(ds);
                }
                // A service with only one of the two tables still gets its counts computed, but
                // its row is not stored.
                if (StringUtils.isNotBlank(endpointTableName) && StringUtils.isNotBlank(serviceTableName)) {
                    dataObject.addRow(row);
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }

    }

    /**
     * Maps each O365_SERVICE to a JSON object of its service-monitor and endpoint-monitor tables,
     * limited to profiles with DEPRECATION_STATUS 0. For example, a service S with a service
     * profile 7 in table T1 becomes S -> {<service type>: T1, MONITOR_PROFILE_ID<service type>:
     * 7}. Returns null after logging if the query fails.
     */
    public static HashMap getFeatureDetails() {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
            sq.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsTables", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new Integer[]{MonitorConstants.SERVICE_MONITOR, MonitorConstants.ENDPOINT_MONITOR}, 8);
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 0, 0));
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsTables", "TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "*"));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            HashMap<String, JSONObject> featureDetails = new HashMap<>();
            while (dataSet.next()) {
                // Rows for the same service merge into one object. A second profile of the same
                // type overwrites the first one's table and id.
                JSONObject data = featureDetails.get(dataSet.getAsString("O365_SERVICE")) != null ? featureDetails.get(dataSet.getAsString("O365_SERVICE")) : new JSONObject();
                data.put(dataSet.getAsString("MONITOR_PROFILE_TYPE"), dataSet.getValue("TABLE_NAME"));
                data.put("MONITOR_PROFILE_ID" + dataSet.getAsString("MONITOR_PROFILE_TYPE"), dataSet.getValue("MONITOR_PROFILE_ID"));
                featureDetails.put(dataSet.getAsString("O365_SERVICE"), data);
            }
            return featureDetails;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return null;
    }

    /**
     * Prunes old monitoring data when the account's tenant configuration enables
     * DELETE_OLD_RECORD. Generations are selected by account and by GENERATION_TIME against a date
     * DELETE_THRESHOLD days back. With DELETE_ONLY_HEALTHY, only HEALTHY rows of those generations
     * are deleted from each service and endpoint table. Otherwise the generation rows themselves
     * are deleted. Errors are logged.
     */
    public static void deleteOldRecord(Long accountId) {
        try {
            String[] serviceEndpoints = {MonitorConstants.SERVICE_MONITOR.toString(), MonitorConstants.ENDPOINT_MONITOR.toString()};
            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, 0));
            if (!dObj.isEmpty()) {
                // Only the first configuration row for the account is read.
                Row row = dObj.getRow("O365MonitorTenantConfiguration", (Criteria) null);
                Boolean deleteRecord = (Boolean) row.get("DELETE_OLD_RECORD");
                if (deleteRecord != null && deleteRecord) {

                    Long period = (Long) row.get("DELETE_THRESHOLD");
                    Date now = new Date();
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(now);
                    // For example, a DELETE_THRESHOLD of 30 puts the threshold exactly 30 days
                    // before the current time.
                    cal.add(Calendar.DATE, -1 * (Integer.parseInt(period.toString())));
                    Date thresholdDate = cal.getTime();

                    Criteria crit = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), thresholdDate, 7));

                    if (row.get("DELETE_ONLY_HEALTHY") != null && (Boolean) row.get("DELETE_ONLY_HEALTHY")) {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
                        sq.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID"));
                        sq.setCriteria(crit);
                        // The generation query becomes a DerivedColumn, so each delete filters by
                        // it inside the database without loading the ids first.
                        DerivedColumn dc = new DerivedColumn("GENERATION_ID", sq);
                        HashMap<String, JSONObject> hm = getFeatureDetails();

                        for (String key : hm.keySet()) {
                            JSONObject tableObj = hm.get(key);
                            for (String tableIndex : serviceEndpoints) {
                                if (tableObj.has(tableIndex)) {
                                    String tableStr = tableObj.optString(tableIndex, null);
                                    Criteria c = new Criteria(Column.getColumn(tableStr, "GENERATION_ID"), dc, 8).and(Column.getColumn(tableStr, "SEVERITY"), HEALTHY, 0);
                                    DeleteQuery deleteQuery = new DeleteQueryImpl(tableStr);
                                    deleteQuery.setCriteria(c);
                                    CommonUtil.getPersistence().delete(deleteQuery);
                                }
                            }
                        }
                    } else {
                        DeleteQuery dq = new DeleteQueryImpl("O365MonitorGenerationDetails");
                        dq.setCriteria(crit);
                        CommonUtil.getPersistence().delete(dq);
                    }

                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Formats a value for a mail macro. A null value gives "-". A column whose name contains
     * SEVERITY gets a localized label: the ADVISORY value gives advisory, INCIDENT gives incident,
     * and any other number, HEALTHY included, gives healthy. Other columns use toString. A
     * non-numeric severity value throws NumberFormatException.
     */
    public static String handleValues(String colName, Object value, ADSResourceBundle rb) {
        if (value != null) {
            if (colName.contains("SEVERITY")) {
                Long severity = Long.parseLong(value.toString());
                if (severity.equals(MonitorConstants.ADVISORY)) {
                    return rb.getString("o365.monitoring.health.advisory");
                } else if (severity.equals(MonitorConstants.INCIDENT)) {
                    return rb.getString("o365.monitoring.health.incident");
                } else {
                    return rb.getString("o365.monitoring.health.healthy");
                }

            } else {
                return value.toString();
            }
        } else {
            return "-";
        }
    }

    /**
     * Uses the default resource bundle for all labels and column headers.
     */
    public static void sendRealTimeAlert(Long accontId, Long generationId) {
        sendRealTimeAlert(accontId, generationId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Sends alert mails for generation generationId. Each enabled report profile for the account
     * is checked for matching rows in its result table. Matching profiles contribute a
     * detail-table fragment and template mail properties to mailContent, and each group of
     * mailContent then sends its configured mails once. Service-monitor profiles are grouped under
     * ALL_SERVICE when an all-service-health profile with alerts exists. All errors are logged,
     * not thrown.
     */
    public static void sendRealTimeAlert(Long accontId, Long generationId, ADSResourceBundle rb) {

        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet reportProfiles = null;
        try {

            DataSet alertDataSet = null;

            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            JSONObject accDetails = Office365Handler.getAccountDetails(accontId);
            // Detail columns keyed by MONITOR_REPORT_TYPE as a string: "0" lists incident columns
            // and "1" lists endpoint columns, each with a localized header. A profile whose type
            // has no key makes getJSONArray throw, which ends the method in the catch.
            JSONObject detailsColumns = new JSONObject("{\"0\":[{\"COLUMN_NAME\":\"SEVERITY\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.serverity") + "\"},{\"COLUMN_NAME\":\"TITLE\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.title") + "\"},{\"COLUMN_NAME\":\"EVENT_ID\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.event_id") + "\"},{\"COLUMN_NAME\":\"USER_IMPACT\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.user_impact") + "\"},{\"COLUMN_NAME\":\"STATUS\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.status") + "\"},{\"COLUMN_NAME\":\"START_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.start_time") + "\"},{\"COLUMN_NAME\":\"LAST_UPDATED_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.last_update_time") + "\"},{\"COLUMN_NAME\":\"END_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.end_time") + "\"}],\"1\":[{\"COLUMN_NAME\":\"SEVERITY\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.serverity") + "\"},{\"COLUMN_NAME\":\"PARAMETER_VALUE\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.audit.col_name.endpoint") + "\"},{\"COLUMN_NAME\":\"PORT\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.port") + "\"},{\"COLUMN_NAME\":\"STATUS_CODE\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.status_code") + "\"},{\"COLUMN_NAME\":\"RESPONSE_MESSAGE\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.response_message") + "\"},{\"COLUMN_NAME\":\"RESPONSE_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.response_time") + "\"}]}");

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            // prevGenId is the highest GENERATION_ID among the account's SUCCESS generations,
            // filtered by this generation id. The endpoint first-time and repeat checks compare
            // against it, and it stays null when nothing is found.
            subQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accontId, 0).and(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_STATUS"), "SUCCESS", 0).and(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID"), generationId, 1));
            subQuery.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID").maximum());
            DataObject genObj = CommonUtil.getPersistence().get(subQuery);
            Long prevGenId = null;
            if (!genObj.isEmpty()) {
                Row genRow = genObj.getFirstRow("O365MonitorGenerationDetails");
                if (genRow != null) {
                    prevGenId = (Long) genRow.get("GENERATION_ID");
                }
            }

            DataObject profileTableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", (Criteria) null);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
            sq.removeSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"));
            // Sorting by report type makes profiles of one type come out together, in ascending
            // type order.
            sq.addSortColumn(new SortColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), true));

            Criteria reportProfileCriteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accontId, 0).and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), new Integer[]{MonitorConstants.ALL_SERVICE_HEALTH, MonitorConstants.SERVICE_MONITOR, MonitorConstants.ENDPOINT_MONITOR}, 8).and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), true, 0));

            sq.setCriteria(reportProfileCriteria);

            Boolean allService = false;
            Row allServiceRow = null;
            // Checks whether an enabled all-service-health profile with alert settings and
            // ALERT_ENABLED exists. If so, its NOTIFY_ON, NOTIFY_FOR, INCLUDE_EVENT_DETAILS and
            // profile id govern every service-monitor profile of the account.
            SelectQuery allServiceQuery = (SelectQuery) sq.clone();
            allServiceQuery.removeSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            allServiceQuery.removeSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
            allServiceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
            allServiceQuery.setCriteria(allServiceQuery.getCriteria().and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorConstants.ALL_SERVICE_HEALTH, 0).and(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"), null, 1).and(Column.getColumn("O365MonitorProfileAlertSettings", "ALERT_ENABLED"), true, 0));

            if (DBUtil.getUnmodifiedQueryCount(allServiceQuery) > 0) {
                allService = true;
                DataObject dObj = CommonUtil.getPersistence().get(allServiceQuery);
                allServiceRow = dObj.getFirstRow("O365MonitorProfileAlertSettings");

                Criteria allServiceCritForOther = new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accontId, 0).and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorConstants.SERVICE_MONITOR, 0);

                // With an all-service profile present, the ORed condition also brings in every
                // service-monitor profile of this account, whatever its ENABLED value.
                sq.setCriteria(sq.getCriteria().or(allServiceCritForOther));

            }
            Map<Long, JSONArray> mailContent = new HashMap<>();
            reportProfiles = relationalAPI.executeQuery(sq, connection);

            // Shared by all profiles, so that under an all-service profile an event is listed in
            // the detail rows only once, even when several service profiles match it.
            List<String> eventIds = new ArrayList<>();

            while (reportProfiles.next()) {
                Boolean sendMail = false;

                Row tableRow = profileTableObj.getRow("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), reportProfiles.getValue("MONITOR_PROFILE_ID"), 0));
                if (tableRow == null) {
                    continue;
                }

                String tableName = (String) tableRow.get("TABLE_NAME");

                SimpleDateFormat sdf;
                // Dates in the mail use the time zone of the profile's creator, or of the default
                // admin when CREATED_BY is null.
                Long userId = reportProfiles.getAsLong("CREATED_BY");
                if (userId != null) {
                    sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                } else {
                    sdf = TimeZoneHandler.getSimpleDateFormat(RoleHandler.getDefaultAdminUserId());
                }

                SelectQuery profileQuery = new SelectQueryImpl(Table.getTable(tableName));
                profileQuery.addSelectColumn(Column.getColumn(tableName, "*"));

                Long notifyOn = reportProfiles.getAsLong("NOTIFY_ON");
                Long reportProfileId = reportProfiles.getAsLong("MONITOR_REPORT_PROFILE_ID");

                // Rows are limited to the parameters chosen for this report profile and to the
                // current generation.
                DerivedColumn paramColumn = getParameters(reportProfileId);

                Criteria criteria = new Criteria(Column.getColumn(tableName, "PARAMETER_ID"), paramColumn, 8).and(Column.getColumn(tableName, "GENERATION_ID"), generationId, 0);

                JSONArray includeColumns = detailsColumns.getJSONArray(reportProfiles.getAsString("MONITOR_REPORT_TYPE"));

                Boolean isFeatureMonitoringProfile = false;

                // Endpoint profiles always take the first branch. Service-monitor profiles, and
                // all-service-health profiles while allService is true, take the second branch. An
                // all-service-health profile without alert settings enters the first branch, does
                // nothing there and never mails, because sendMail stays false.
                if (reportProfiles.getAsLong("MONITOR_REPORT_TYPE") != Long.valueOf(MonitorConstants.SERVICE_MONITOR) && (allService == false || reportProfiles.getAsLong("MONITOR_REPORT_TYPE") == Long.valueOf(MonitorConstants.ENDPOINT_MONITOR))) {
                    if (reportProfiles.getAsLong("MONITOR_REPORT_TYPE") == Long.valueOf(MonitorConstants.ENDPOINT_MONITOR)) {
                        Long occurrence = reportProfiles.getAsLong("NOTIFY_FOR");
                        // EVERY_OCCURRENCE alerts on every down row whose severity is in the
                        // notify set. A NOTIFY_ON of 2 means both INCIDENT and ADVISORY.
                        if (occurrence == MonitorConstants.EVERY_OCCURRENCE) {
                            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "RESPONSE_STATUS"), false, 0));
                            criteria = criteria.and(Column.getColumn(tableName, "SEVERITY"), notifyOn == 2 ? new Long[]{MonitorConstants.INCIDENT, MonitorConstants.ADVISORY} : new Long[]{notifyOn}, 8);
                        } else if (prevGenId != null) {
                            SelectQuery prevData = new SelectQueryImpl(Table.getTable(tableName));
                            Criteria prevCriteria = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), prevGenId, 0);
                            if (occurrence == MonitorConstants.FIRST_TIME_OCCURRENCE) {
                                prevCriteria = prevCriteria.and(Column.getColumn(tableName, "RESPONSE_STATUS"), true, 0);
                                criteria = criteria.and(Column.getColumn(tableName, "SEVERITY"), notifyOn == 2 ? new Long[]{MonitorConstants.INCIDENT, MonitorConstants.ADVISORY} : new Long[]{notifyOn}, 8);

                            } else {

                                prevCriteria = prevCriteria.and(Column.getColumn(tableName, "RESPONSE_STATUS"), false, 0);
                                criteria = criteria.and(Column.getColumn(tableName, "SEVERITY"), notifyOn == 2 ? new Long[]{MonitorConstants.INCIDENT, MonitorConstants.ADVISORY} : new Long[]{notifyOn}, 8);
                            }

                            prevData.setCriteria(prevCriteria);
                            prevData.addSelectColumn(Column.getColumn(tableName, "PARAMETER_ID"));
                            DerivedColumn dc = new DerivedColumn("PARAMETER_ID", prevData);
                            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "PARAMETER_ID"), dc, 8));
                        }

                        profileQuery.addJoin(new Join(tableName, "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
                        profileQuery.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));
                        profileQuery.addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));

                        sendMail = reportProfiles.getAsBoolean("ALERT_ENABLED");

                    }
                } else {
                    // Notification settings come from the all-service profile when one exists,
                    // otherwise from this profile's own alert settings.
                    notifyOn = (allService) ? (Long) allServiceRow.get("NOTIFY_ON") : reportProfiles.getAsLong("NOTIFY_ON");

                    // With NOTIFY_ON 2 the severity filter is a two-value set, otherwise just
                    // NOTIFY_ON itself.
                    criteria = criteria.and(Column.getColumn(tableName, "SEVERITY"), 2 == notifyOn ? new Long[]{Long.valueOf(MonitorConstants.SERVICE_MONITOR), Long.valueOf(MonitorConstants.ENDPOINT_MONITOR)} : new Long[]{notifyOn}, 8);

                    // Joins incident details for the detail columns and generation details for
                    // GENERATION_TIME. INCIDENT_ID and O365_ACCOUNT_ID of the incident are dropped
                    // from the selection.
                    profileQuery.addJoin(new Join(tableName, "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 1));
                    profileQuery.addJoin(new Join(tableName, "O365MonitorGenerationDetails", new String[]{"GENERATION_ID"}, new String[]{"GENERATION_ID"}, 1));
                    profileQuery.addSelectColumn(Column.getColumn("O365ServiceIncidents", "*"));
                    profileQuery.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
                    profileQuery.removeSelectColumn(Column.getColumn("O365ServiceIncidents", "INCIDENT_ID"));
                    profileQuery.removeSelectColumn(Column.getColumn("O365ServiceIncidents", "O365_ACCOUNT_ID"));
                    Long occurrence = (allService) ? (Long) allServiceRow.get("NOTIFY_FOR") : reportProfiles.getAsLong("NOTIFY_FOR");

                    // NOTIFY_FOR narrows rows by the incident's OCCURRENCE_KEY: only first
                    // occurrences, or first and final ones. Any other value keeps every
                    // occurrence.
                    if (occurrence.equals(MonitorConstants.FIRST_TIME_OCCURRENCE)) {
                        criteria = criteria.and(Column.getColumn("O365ServiceIncidents", "OCCURRENCE_KEY"), MonitorConstants.FIRST_TIME_OCCURRENCE, 0);
                    } else if (occurrence.equals(MonitorConstants.FIRST_AND_FINAL_OCCURRENCE)) {
                        criteria = criteria.and(Column.getColumn("O365ServiceIncidents", "OCCURRENCE_KEY"), new Long[]{MonitorConstants.FIRST_TIME_OCCURRENCE, MonitorConstants.FINAL_OCCURRENCE}, 8);
                    }
                    sendMail = allService || reportProfiles.getAsBoolean("ALERT_ENABLED");

                    profileQuery.addJoin(new Join(tableName, "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
                    profileQuery.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));

                    isFeatureMonitoringProfile = true;
                }

                profileQuery.setCriteria(criteria);
                // Counting first avoids running the full alert query for profiles with nothing to
                // report, or with alerts disabled.
                if (DBUtil.getQueryResultCount(profileQuery) > 0 && sendMail) {

                    HashMap<String, Object> macroValueMap = new HashMap<>();
                    macroValueMap.put("report_name", rb.getString((reportProfiles.getAsString("REPORT_PROFILE_NAME"))));
                    macroValueMap.put("monitor_profile_name", rb.getString((reportProfiles.getAsString("REPORT_PROFILE_NAME"))));
                    alertDataSet = relationalAPI.executeQuery(profileQuery, connection);

                    String row = "";
                    Boolean isIncludeEventDetails = false;

                    while (alertDataSet.next()) {

                        String eventId = isFeatureMonitoringProfile ? String.valueOf(alertDataSet.getValue("EVENT_ID")) : null;

                        // A detail row is added when the profile includes event details and no
                        // all-service profile applies. Under an all-service profile, its own flag
                        // decides and an event already listed is skipped. Endpoint rows have a
                        // null eventId and are never recorded in eventIds.
                        if ((reportProfiles.getAsBoolean("INCLUDE_EVENT_DETAILS") && (allService == false)) || (allService && ((Boolean) allServiceRow.get("INCLUDE_EVENT_DETAILS")) && !eventIds.contains(eventId))) {
                            isIncludeEventDetails = true;
                            row = row + "<tr>";

                            for (int i = 0; i < includeColumns.length(); i++) {
                                String value = "";
                                JSONObject col = includeColumns.getJSONObject(i);
                                // A null value becomes "-", and time columns use the user's date
                                // format. A severity of 0 is labelled advisory and anything else
                                // incident. Other values have %domain% replaced by the account's
                                // first label, as the probes did.
                                if (alertDataSet.getValue(col.optString("COLUMN_NAME", null)) == null) {
                                    value = "-";
                                } else if ((col.optString("COLUMN_NAME", null).equalsIgnoreCase("START_TIME")) || col.optString("COLUMN_NAME", null).equalsIgnoreCase("END_TIME") || col.optString("COLUMN_NAME", null).equalsIgnoreCase("LAST_UPDATED_TIME")) {
                                    value = sdf.format(alertDataSet.getValue(col.optString("COLUMN_NAME", null)));
                                } else if (col.optString("COLUMN_NAME", null).equalsIgnoreCase("SEVERITY")) {
                                    value = (alertDataSet.getAsLong(col.optString("COLUMN_NAME", null)).equals(0L)) ? rb.getString("o365.monitoring.health.advisory") : rb.getString("o365.monitoring.health.incident");
                                } else {
                                    value = alertDataSet.getValue(col.optString("COLUMN_NAME", null)).toString().replaceAll("%domain%", accDetails.optString("O365_ACCOUNT", null).split("\\.")[0]);
                                }

                                row = row + "<td>" + value + "</td>";
                            }
                            row = row + "</tr>";
                            if (isFeatureMonitoringProfile) {
                                eventIds.add(eventId);
                            }
                        }
                        // Macro values are rebuilt for every alert row, and each put overwrites
                        // the same key. The template therefore receives the values of the last
                        // row, while the detail table lists every row.
                        JSONObject profColDetail = new JSONObject();
                        profColDetail.put("REPORT_PROFILE_ID", reportProfileId);
                        profColDetail.put("PROFILE_ID", reportProfiles.getAsLong("MONITOR_PROFILE_ID"));
                        if (reportProfiles.getAsLong("MONITOR_REPORT_TYPE") != Long.valueOf(MonitorConstants.ALL_SERVICE_PROFILE.toString())) {

                            MonitorHandler.getProfileColumnDetails(profColDetail);
                            JSONArray colArray = profColDetail.getJSONArray("COLUMN_DETAILS");
                            for (int i = 0; i < colArray.length(); i++) {
                                JSONObject columnDetails = colArray.getJSONObject(i);
                                String colName = columnDetails.optString("COLUMN_NAME", null);
                                Object colValue = null;
                                // Alert-setting columns are read from the profile row.
                                // Generation-detail columns stay null and become "-". Every other
                                // column is read from the alert row.
                                if (columnDetails.optString("TABLE_NAME", null).equalsIgnoreCase("O365MonitorProfileAlertSettings")) {
                                    colValue = reportProfiles.getValue(colName);
                                } else if (!columnDetails.optString("TABLE_NAME", null).equalsIgnoreCase("O365MonitorGenerationDetails")) {
                                    colValue = alertDataSet.getValue(colName);
                                }

                                colValue = handleValues(colName, colValue, rb);
                                macroValueMap.put(colName, colValue);

                            }
                        }
                        macroValueMap.put("ENDPOINT", alertDataSet.getAsString("PARAMETER_VALUE"));
                        macroValueMap.put("REPORT_PROFILE_NAME", reportProfiles.getAsString("REPORT_PROFILE_NAME"));

                    }
                    // Mail properties come from the MONITORING template of the all-service profile
                    // for service-monitor profiles when allService is true. Otherwise they come
                    // from this report profile.
                    JSONArray mailProperties = NotificationTemplateHandler.getConfiguredMailProperties("MONITORING", reportProfiles.getAsLong("MONITOR_REPORT_TYPE").equals(Long.valueOf(MonitorConstants.SERVICE_MONITOR)) && allService ? (Long) allServiceRow.get("MONITOR_REPORT_PROFILE_ID") : reportProfileId, userId, macroValueMap);

                    JSONObject mailObj = new JSONObject();
                    mailObj.put("MAIL_PROPERTIES", mailProperties);
                    mailObj.put("PROFILE_TYPE", reportProfiles.getAsLong("MONITOR_REPORT_TYPE"));
                    mailObj.put("REPORT_PROFILE_NAME", reportProfiles.getValue("REPORT_PROFILE_NAME"));
                    mailObj.put("ROW", row);
                    mailObj.put("INCLUDE_EVENT_DETAILS", isIncludeEventDetails);

                    // Service-monitor profiles under an all-service profile share the ALL_SERVICE
                    // key and so produce one mail. Every other profile gets its own key.
                    if (allService == true && reportProfiles.getAsLong("MONITOR_REPORT_TYPE") == Long.valueOf(MonitorConstants.SERVICE_MONITOR)) {

                        if (mailContent.containsKey(MonitorConstants.ALL_SERVICE)) {
                            mailContent.put(MonitorConstants.ALL_SERVICE, mailContent.get(MonitorConstants.ALL_SERVICE).put(mailObj));
                        } else {
                            mailContent.put(MonitorConstants.ALL_SERVICE, new JSONArray().put(mailObj));
                        }

                    } else {

                        if (mailContent.containsKey(reportProfileId)) {
                            mailContent.put(reportProfileId, mailContent.get(reportProfileId).put(mailObj));
                        } else {
                            mailContent.put(reportProfileId, new JSONArray().put(mailObj));
                        }
                    }

                    DBUtil.safeClose(alertDataSet);

                }
            }
            // Each group sends one set of mails. The header type, INCLUDE_EVENT_DETAILS and mail
            // properties are taken from the group's first entry, while the ROW fragments of all
            // entries are concatenated into one table.
            for (Map.Entry<Long, JSONArray> tableData : mailContent.entrySet()) {
                Long key = tableData.getKey();
                JSONArray rows = mailContent.get(key);
                String messageTable = "";
                Boolean isIncludeEventDetails = rows.getJSONObject(0).getBoolean("INCLUDE_EVENT_DETAILS");
                if (isIncludeEventDetails) {
                    messageTable = "<table style=\"width:100%;border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\" border=\"1\" border=\"1\"><tr>";

                    JSONArray includeColumns = detailsColumns.getJSONArray(rows.getJSONObject(0).optString("PROFILE_TYPE", null));
                    for (int i = 0; i < includeColumns.length(); i++) {
                        JSONObject col = includeColumns.getJSONObject(i);
                        messageTable = messageTable + "<th style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">" + rb.getString(col.optString("COLUMN_DISPLAY_NAME", null)) + "</th>";
                    }
                    messageTable = messageTable + "</tr>";

                    for (int j = 0; j < rows.length(); j++) {
                        JSONObject tableRow = rows.getJSONObject(j);
                        messageTable = messageTable + tableRow.optString("ROW", null);
                    }
                    messageTable = messageTable + "</table>";
                }

                JSONArray mailProperties = rows.getJSONObject(0).getJSONArray("MAIL_PROPERTIES");
                for (int mailCount = 0; mailCount < mailProperties.length(); mailCount++) {
                    JSONObject mailParams = mailProperties.getJSONObject(mailCount);
                    mailParams.put("ENABLE_HTML_FORMAT", true);
                    // The detail table, or an empty string when details are off, is appended after
                    // two line breaks to each configured message, which is then sent as HTML.
                    mailParams.put("MESSAGE", mailParams.optString("MESSAGE", null) + "<br><br>" + messageTable);
                    mailParams.put("DECODE_IMAGE_NAME", true);
                    MailAction.sendMail(mailParams);

                }
                try {
                    // Adds one to MAIL_SENT_COUNT for the group's first profile name. A failure
                    // here is logged and does not stop the remaining groups.
                    METrackHandler.getInstance().updateMonitoringRow(rows.getJSONObject(0).optString("REPORT_PROFILE_NAME", null), new Function<Row, Row>() {
                        @Override
                        public Row apply(Row row) {
                            row.set("MAIL_SENT_COUNT", ((Long) row.get("MAIL_SENT_COUNT")) + 1);
                            return row;
                        }
                    });
                } catch (Exception exec) {
                    logger.log(Level.INFO, exec.getMessage(), exec);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, reportProfiles);
        }

    }

    /**
     * Returns a subquery of the PARAMETER_ID values selected for the report profile. Callers use
     * it as a value set in criteria, so it runs inside their query.
     */
    public static DerivedColumn getParameters(Long reportProfileId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsParameters"));
        sq.addJoin(new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 1));
        sq.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0));
        sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "PARAMETER_ID"));
        DerivedColumn dc = new DerivedColumn("PARAMETER_ID", sq);
        return dc;
    }

    /**
     * Maps Graph issue and health-overview objects to the same keys the PowerShell script emits,
     * so generateServiceData can treat both sources alike. Times become epoch-millisecond Longs
     * parsed in UTC, trying the pattern without fractional seconds first and the one with
     * milliseconds next (lastModifiedDateTime tries them in the opposite order). A string that
     * fits neither throws ParseException out of the method. Keys not listed are ignored.
     */
    private static List<Hashtable> parseServiceResponse(JSONArray response) throws Exception {
        List<Hashtable> parsedResponse = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        SimpleDateFormat updatedTimeSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        updatedTimeSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < response.length(); i++) {
            JSONObject responseObj = response.getJSONObject(i);
            Hashtable<String, Object> data = new Hashtable<>();
            Set<String> keys = responseObj.keySet();
            for (String key : keys) {
                switch (key) {
                    case "service":
                        data.put("SERVICE_NAME", responseObj.get(key));
                        break;
                    case "classification":
                        // Only classification advisory, ignoring case, maps to ADVISORY; every
                        // other classification maps to INCIDENT.
                        data.put("SEVERITY", "advisory".equalsIgnoreCase(responseObj.getString(key)) ? MonitorConstants.ADVISORY : MonitorConstants.INCIDENT);
                        break;
                    case "endDateTime":
                        if (responseObj.get(key).toString() != "null") {
                            Date date = null;
                            try {
                                date = sdf.parse(responseObj.get(key).toString());
                            } catch (ParseException e) {
                                date = updatedTimeSdf.parse(responseObj.get(key).toString());
                            }
                            data.put("END_TIME", date.getTime());
                        }
                        break;
                    case "featureGroup":
                        data.put("FEATURE_NAME", responseObj.get(key));
                        break;
                    case "id":
                        // Issues carry startDateTime, so their id becomes EVENT_ID. Health
                        // overviews do not, so they get HEALTHY severity and no EVENT_ID, and
                        // generateServiceData skips incident handling for them.
                        if (responseObj.has("startDateTime")) {
                            data.put("EVENT_ID", responseObj.get(key));
                        } else {
                            data.put("SEVERITY", HEALTHY);
                        }
                        break;
                    case "lastModifiedDateTime":
                        if (responseObj.get(key).toString() != "null") {
                            Date date = null;
                            try {
                                date = updatedTimeSdf.parse(responseObj.get(key).toString());
                            } catch (ParseException e) {
                                date = sdf.parse(responseObj.get(key).toString());
                            }
                            data.put("LAST_UPDATED_TIME", date.getTime());
                        }
                        break;
                    case "posts":
                        data.put("MESSAGES", responseObj.get(key));
                        break;
                    case "startDateTime":
                        Date startDate = null;
                        try {
                            startDate = sdf.parse(responseObj.get(key).toString());
                        } catch (ParseException e) {
                            startDate = updatedTimeSdf.parse(responseObj.get(key).toString());
                        }
                        data.put("START_TIME", startDate.getTime());
                        break;
                    case "title":
                        data.put("TITLE", responseObj.get(key));
                        break;
                    case "status":
                        data.put("STATUS", responseObj.get(key));
                        break;
                    case "isResolved":
                        data.put("IS_RESOLVED", responseObj.get(key));
                        break;

                }
            }
            parsedResponse.add(data);
        }

        return parsedResponse;
    }
}
