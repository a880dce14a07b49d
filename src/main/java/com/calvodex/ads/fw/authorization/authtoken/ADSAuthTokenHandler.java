/*
 * Manages API tokens kept in ADSAuthTokens with their scope links and access audits: it reads and
 * stores tokens, lists them with pagination and per-product counts, records and queries audits,
 * and obtains or issues refresh and access tokens for calls between products. Every token read
 * goes through read or getTokenDataFromDB, which turn a passed expiration time into an EXPIRED or
 * REVOKED_AND_EXPIRED state and write that state back, so reads can change rows. Writes go through
 * setInstance, which inserts when the id is null and otherwise updates only state and account. All
 * methods share two static values: the ADSAuthTokenInterface set at class load, which supplies the
 * current account and whether all tokens may be shown, and the lazily loaded per-product
 * configuration cache. fetchAccessToken works in a fixed order: stored access token, then refresh
 * exchange, then a full fetch.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthToken.TokenState;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthToken.TokenType;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ADSAuthTokenHandler {

    /**
     * Per-product settings cache keyed by the product id as a string, filled once by
     * getConfigParams and read through getConfigParam; it is never cleared or reloaded in this
     * class, so later changes to the table are not seen here.
     */
    private static JSONObject configParams;
    /**
     * Sentinel with two roles: as the expires input of generateToken it means the token gets no
     * expiration time, and as the expiresOn output of getTokens it marks a token whose expiration
     * time is null.
     */
    public static final String NEVER_EXPIRES = "-1";
    /**
     * Placeholder that getTokens shows as lastAccessedTime when a token has no last accessed time.
     */
    public static final String NEVER_ACCESSED = "-";

    /**
     * Account hook that stays null if the static block fails; getAuthTokens checks for null, while
     * generateToken and the total count in getTokens call it directly and then throw (the latter
     * is caught and logged).
     */
    private static ADSAuthTokenInterface adsAuthTokenInterface;
    private static Logger logger = Logger.getLogger("ADSLogger");

    static {
        try {
            setADSAuthTokenInterface(ADSObjectBuilder.getInstance().getADSAuthTokenInterfaceImpl());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to get ADSAuthTokenInterfaceImpl class. ", ex);
        }
    }

    public static ADSAuthTokenInterface getADSAuthTokenInterface() {
        return adsAuthTokenInterface;
    }

    public static void setADSAuthTokenInterface(ADSAuthTokenInterface adsAuthTokenInterface) {
        ADSAuthTokenHandler.adsAuthTokenInterface = adsAuthTokenInterface;
    }

    /**
     * Looks a token up by primary key with isApiExposed true, so scopes are resolved for API use
     * and the most recent audit time is filled in.
     */
    public static ADSAuthToken getInstance(Long authtokenId) {
        ADSAuthToken authtoken = new ADSAuthToken();
        authtoken.setId(authtokenId);
        return read(authtoken, true);
    }

    /**
     * A value containing '*' is taken to be the masked form that read produces and is stored as
     * the scrambled token; any other value is stored as the raw token.
     */
    public static ADSAuthToken getInstance(String authtoken) {
        ADSAuthToken authtokenObj = new ADSAuthToken();
        if (authtoken.contains("*")) {
            authtokenObj.setScrambledToken(authtoken);
        } else {
            authtokenObj.setToken(authtoken);
        }
        return read(authtokenObj, true);
    }

    /**
     * Refresh and access lookups preset the type so that read, when the combined token and scope
     * read is empty, retries on ADSAuthTokens alone; they go through getInstance(ADSAuthToken), so
     * no audit query runs.
     */
    public static ADSAuthToken getRefreshTokenInstance(String token) {
        ADSAuthToken authToken = new ADSAuthToken();
        authToken.setTokenType(ADSAuthToken.TokenType.REFRESH_TOKEN);
        authToken.setToken(token);
        return getInstance(authToken);
    }

    public static ADSAuthToken getAccessTokenInstance(String token) {
        ADSAuthToken authToken = new ADSAuthToken();
        authToken.setTokenType(ADSAuthToken.TokenType.ACCESS_TOKEN);
        authToken.setToken(token);
        return getInstance(authToken);
    }

    /**
     * Reads with isApiExposed false; the caller's object supplies the id or the token, and any
     * type it carries steers the fallback in read.
     */
    public static ADSAuthToken getInstance(ADSAuthToken authToken) {
        return read(authToken, false);
    }

    /**
     * Fills the given object in place and returns that same object. The id, when set, wins over
     * the token as the lookup key. When no row matches, the object comes back holding only what
     * the caller set.
     */
    private static ADSAuthToken read(ADSAuthToken adsAuthToken, boolean isApiExposed) {
        String tableName = "ADSAuthTokens";
        List<String> tableList = new ArrayList<>();
        tableList.add(tableName);
        tableList.add("ADSAuthTokenVsScope");
        Criteria criteria;

        if (adsAuthToken.getId() != null) {
            criteria = new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_ID"), adsAuthToken.getId(), QueryConstants.EQUAL);
        } else {
            criteria = new Criteria(Column.getColumn(tableName, "AUTH_TOKEN"), adsAuthToken.getToken(), QueryConstants.EQUAL);
        }

        try {
            DataObject table = CommonUtil.getPersistence().get(tableList, criteria);
            // If the read of the token together with its scope rows is empty and the type is not
            // AUTH_TOKEN, the token table is read on its own, so such a token is still found
            // without scope rows; for AUTH_TOKEN an empty result means not found.
            if (table.isEmpty() && !adsAuthToken.getTokenType().equals(TokenType.AUTH_TOKEN)) {
                table = CommonUtil.getPersistence().get(tableName, criteria);
            }
            if (!table.isEmpty()) {
                Row row = table.getFirstRow(tableName);
                adsAuthToken.setId((Long) row.get("AUTH_TOKEN_ID"));
                String authtoken = (String) row.get("AUTH_TOKEN");
                adsAuthToken.setToken(authtoken);

                // The masked form keeps the first four and last four characters around sixteen
                // asterisks, so a 32-character token becomes a 24-character string like
                // 'abcd****************wxyz'; the stored token needs at least four characters for
                // these substrings.
                String scrambledToken = authtoken.substring(0,4) + StringUtils.repeat("*", 16) + authtoken.substring(authtoken.length() - 4);
                adsAuthToken.setScrambledToken(scrambledToken);

                adsAuthToken.setCreationTime(new Timestamp((Long) row.get("CREATION_TIME")));
                Timestamp expirationTime = row.get("EXPIRATION_TIME") != null ? new Timestamp((Long) row.get("EXPIRATION_TIME")) : null;
                adsAuthToken.setExpirationTime(expirationTime);
                int authtokenState = (int) row.get("AUTH_TOKEN_STATE");
                TokenState tokenState = TokenState.getInstance(authtokenState);
                // The stored state carries the revoked and expired flags together; both are read
                // so a newly detected expiry keeps an existing revocation.
                boolean isRevoked = tokenState.isRevoked();
                boolean isExpired = tokenState.isExpired();

                // Expiry is derived on read: a token not yet marked expired whose EXPIRATION_TIME
                // has passed becomes EXPIRED, or REVOKED_AND_EXPIRED if it was revoked, and the
                // new state is written at once so later state-filtered queries see it. A null
                // expiration time never expires.
                if (!isExpired && expirationTime != null) {
                    Timestamp now = new Timestamp(System.currentTimeMillis());
                    if (expirationTime.before(now)) {
                        tokenState = isRevoked ? TokenState.REVOKED_AND_EXPIRED : TokenState.EXPIRED;
                        row.set("AUTH_TOKEN_STATE", tokenState.getValue());
                        table.updateRow(row);
                        table = CommonUtil.getPersistence().update(table);
                    }
                }
                adsAuthToken.setTokenState(tokenState);
                adsAuthToken.setAccountId((Long) row.get("ACCOUNT_ID"));
                adsAuthToken.setTokenType(TokenType.getInstance((Integer) row.get("TOKEN_TYPE")));
                adsAuthToken.setProductId((Long) row.get("PRODUCT_ID"));
                Set<ADSAuthScope> scopes = new HashSet<ADSAuthScope>();
                // Scope rows come from the same DataObject, related to this token row, and each is
                // resolved through ADSAuthScopeHandler with the same isApiExposed flag.
                Iterator itr = table.getRows("ADSAuthTokenVsScope", row);
                while (itr.hasNext()) {
                    Row scopeRow = (Row) itr.next();
                    ADSAuthScope scope = ADSAuthScopeHandler.getInstance((Long) scopeRow.get("SCOPE_ID"), isApiExposed);
                    scopes.add(scope);
                }
                adsAuthToken.setScopes(scopes);
            }

            // Only API-facing lookups run the audit read. Audit rows are sorted by ACCESSED_TIME
            // with ascending set to false, so the first row is the most recent access.
            if (isApiExposed) {
                tableList = new ArrayList<>();
                tableList.add(tableName);
                tableList.add("ADSAuthTokenAudit");
                table = CommonUtil.getPersistence().get(tableList, criteria);
                if (!table.isEmpty()) {
                    table.sortRows("ADSAuthTokenAudit", new SortColumn[] {new SortColumn(Column.getColumn("ADSAuthTokenAudit", "ACCESSED_TIME"), Boolean.FALSE)});
                    adsAuthToken.setLastAccessedTime(new Timestamp((Long)table.getFirstRow("ADSAuthTokenAudit").get("ACCESSED_TIME")));
                }
            }
        } catch (Exception ex) {
            // Failures are logged at INFO and reported only by clearing the id; the caller still
            // gets the object back instead of an exception.
            logger.log(Level.INFO, "Unable to read authtoken details from database. ", ex);
            adsAuthToken.setId(null);
        }

        return adsAuthToken;
    }

    /**
     * Persisting entry point; the presence of an id decides between insert and update in write.
     */
    public static void setInstance(ADSAuthToken authtoken) {
        write(authtoken);
    }

    /**
     * Inserts a complete row plus scope links when the id is null; otherwise only AUTH_TOKEN_STATE
     * and ACCOUNT_ID change, so every other field of an existing token is fixed at creation.
     * Errors are logged at INFO and not rethrown, so callers cannot tell whether the write
     * happened.
     */
    private static void write(ADSAuthToken authtoken) {
        try {
            String tableName = "ADSAuthTokens";
            DataObject table = null;
            Row row = null;
            if (authtoken.getId() == null) {
                table = CommonUtil.getPersistence().get(tableName, (Criteria) null);
                row = new Row(tableName);
                row.set("AUTH_TOKEN", authtoken.getToken());
                row.set("CREATION_TIME", authtoken.getCreationTime().getTime());
                // A null expiration time is stored as null, which read and getTokenDataFromDB
                // treat as never expiring.
                Long expirationTime = authtoken.getExpirationTime() != null ? authtoken.getExpirationTime().getTime() : null;
                row.set("EXPIRATION_TIME", expirationTime);
                row.set("AUTH_TOKEN_STATE", authtoken.getTokenState().getValue());
                row.set("ACCOUNT_ID", authtoken.getAccountId());
                row.set("TOKEN_TYPE", authtoken.getTokenType().getValue());
                row.set("PRODUCT_ID", authtoken.getProductId());
                row.set("IS_FETCHED", authtoken.isFetched());
                table.addRow(row);
                table = CommonUtil.getPersistence().update(table);
                // AUTH_TOKEN_ID is assigned when the row is saved, so it is read back from the
                // returned DataObject via the added row; the scope links below need it, and a
                // failure before this point leaves the id null.
                authtoken.setId((Long) table.getRow(tableName, row).get("AUTH_TOKEN_ID"));
                // Scope links are written in a second update after the token row exists; a null
                // scope set writes none, and if this update fails the token row stays saved
                // without scopes.
                if (authtoken.getScopes() != null) {
                    String scopeTableName = "ADSAuthTokenVsScope";
                    DataObject scopeTable = CommonUtil.getPersistence().get(scopeTableName, (Criteria) null);
                    
                    for (ADSAuthScope scope : authtoken.getScopes()) {
                        Row scopeRow = new Row(scopeTableName);
                        scopeRow.set("AUTH_TOKEN_ID", authtoken.getId());
                        scopeRow.set("SCOPE_ID", scope.getId());
                        scopeTable.addRow(scopeRow);
                    }

                    CommonUtil.getPersistence().update(scopeTable);
                }
            } else {
                // For an existing id the row must still be in the table; its first row is changed
                // in place and saved.
                Criteria criteria = new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_ID"), authtoken.getId(), QueryConstants.EQUAL);
                table = CommonUtil.getPersistence().get(tableName, criteria);
                row = table.getFirstRow(tableName);
                row.set("AUTH_TOKEN_STATE", authtoken.getTokenState().getValue());
                row.set("ACCOUNT_ID", authtoken.getAccountId());
                table.updateRow(row);
                table = CommonUtil.getPersistence().update(table);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to write authtoken details to database. ", ex);
        }
    }

    /**
     * Lists AUTH_TOKEN rows with no explicit account, so any account filter comes only from the
     * interface.
     */
    public static List<ADSAuthToken> getAuthTokens(JSONObject tokenParams) {
        return getAuthTokens(tokenParams, null);
    }

    /**
     * Builds the filter from getCriteria, narrows it by account when required, and re-reads every
     * matching row through getInstance(String), so each entry gets scopes, a refreshed state and
     * its last access time. Errors are logged and whatever was collected so far is returned,
     * possibly an empty list.
     */
    public static List<ADSAuthToken> getAuthTokens(JSONObject tokenParams, Long accountId) {
        List<ADSAuthToken> tokens = new ArrayList<>();
        try {
            TokenState tokenState = null;
            if (tokenParams.has("tokenState")) {
                tokenState = TokenState.getInstance(tokenParams.getInt("tokenState"));
            }
            String tableName = "ADSAuthTokens";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria criteria = getCriteria(tokenState);

            ADSAuthTokenInterface adsAuthTokenInterface = getADSAuthTokenInterface();
            // With accountId 5 the filter is account 5; with null and canShowAllToken() false it
            // is the interface's current account; with null and a null interface no account
            // condition is added.
            if (accountId != null || (adsAuthTokenInterface != null && !adsAuthTokenInterface.canShowAllToken())) {
                Criteria tokenBehaviorCriteria = new Criteria(Column.getColumn(tableName, "ACCOUNT_ID"), accountId != null ? accountId : adsAuthTokenInterface.getAccountID(), QueryConstants.EQUAL);
                criteria = criteria != null ? criteria.and(tokenBehaviorCriteria) : tokenBehaviorCriteria;
            }
            selectQuery.setCriteria(criteria);
            DataObject table = CommonUtil.getPersistence().get(selectQuery);
            if (!table.isEmpty()) {
                Iterator itr = table.getRows(tableName);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Every row costs a further full read, including the audit query, because
                    // getInstance(String) runs read with isApiExposed true.
                    tokens.add(getInstance((String) row.get("AUTH_TOKEN")));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return tokens;
    }

    /**
     * Always restricts to the AUTH_TOKEN type. ACTIVE adds an exact state match, while EXPIRED and
     * REVOKED each also match REVOKED_AND_EXPIRED, so a token that is both appears under either
     * filter. A null state, or any other state, adds no state condition.
     */
    public static Criteria getCriteria(TokenState tokenState) {
        String tableName = "ADSAuthTokens";
        Criteria criteria = new Criteria(Column.getColumn(tableName, "TOKEN_TYPE"), (Integer)TokenType.AUTH_TOKEN.getValue(), QueryConstants.EQUAL);
        if (tokenState == null) {
            return criteria;
        }
        if (tokenState.equals(TokenState.ACTIVE)) {
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), (Integer)TokenState.ACTIVE.getValue(), QueryConstants.EQUAL));

        } else if (tokenState.equals(TokenState.EXPIRED)) {
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), (Integer)TokenState.EXPIRED.getValue(), QueryConstants.EQUAL).or(new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), (Integer)TokenState.REVOKED_AND_EXPIRED.getValue(), QueryConstants.EQUAL)));

        } else if (tokenState.equals(TokenState.REVOKED)) {
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), (Integer)TokenState.REVOKED.getValue(), QueryConstants.EQUAL).or(new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), (Integer)TokenState.REVOKED_AND_EXPIRED.getValue(), QueryConstants.EQUAL)));
        }
        return criteria;
    }

    /**
     * Returns one token's audit rows as JSON objects holding access time, IP, user agent and the
     * API URL from the related ADSProductAPIs row, sorted by ACCESSED_TIME and given formatted
     * date and time strings. Any error is logged and the array built up to that point is returned.
     */
    public static JSONArray getAudits(JSONObject auditParams, Long authtokenId) {
        JSONArray auditDetails = new JSONArray();
        try {
            String tableName = "ADSAuthTokenAudit";
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSAuthTokenAudit");
            tableList.add("ADSProductAPIs");
            Criteria criteria = new Criteria(Column.getColumn("ADSAuthTokenAudit", "AUTH_TOKEN_ID"), authtokenId, QueryConstants.EQUAL);
            // The filter bounds use the pattern dd/MM/yyyy hh:mm a read in the request's TIME_ZONE
            // and form an inclusive range; both must parse, since a null Date makes getTime()
            // throw and the call then ends with an empty array.
            if (auditParams.has("filter")) {
                Long fromDate = convertToDefaultTimeZone(auditParams.optString("TIME_ZONE", null), auditParams.getJSONObject("filter").optString("fromDate", null)).getTime();
                Long toDate = convertToDefaultTimeZone(auditParams.optString("TIME_ZONE", null), auditParams.getJSONObject("filter").optString("toDate", null)).getTime();
                criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokenAudit", "ACCESSED_TIME"), fromDate, QueryConstants.GREATER_EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokenAudit", "ACCESSED_TIME"), toDate, QueryConstants.LESS_EQUAL));
            }
            DataObject table = CommonUtil.getPersistence().get(tableList, criteria);
            if (!table.isEmpty()) {
                Iterator itr = table.getRows("ADSAuthTokenAudit");
                while (itr.hasNext()) {
                    JSONObject auditDetail = new JSONObject();
                    Row row = (Row) itr.next();
                    auditDetail.put("ACCESSED_TIME", row.get("ACCESSED_TIME"));
                    auditDetail.put("ipAddress", row.get("IP_ADDRESS"));
                    auditDetail.put("userAgent", row.get("USER_AGENT"));
                    // The API URL is taken from the ADSProductAPIs row related to each audit row
                    // in the same result.
                    Row apiRow = table.getRow("ADSProductAPIs", row);
                    auditDetail.put("apiUrl", apiRow.get("API_URL"));
                    auditDetails.put(auditDetail);
                }
            }

            JSONUtil.sortJSONArray(auditDetails, "ACCESSED_TIME");
            for (int i = 0; i < auditDetails.length(); i++) {
                JSONObject auditDetail = auditDetails.getJSONObject(i);
                Date accessedDateTime = new Date(auditDetail.getLong("ACCESSED_TIME"));
                String dateTimeFormat = auditParams.optString("DATE_TIME_FORMAT", null);
                // DATE_TIME_FORMAT is split at the first ' hh', else ' HH': for 'dd/MM/yyyy hh:mm
                // a' pos is 10, giving 'dd/MM/yyyy' and 'hh:mm a'. The format must be present and
                // contain one of these markers, or the substring calls throw and formatting stops.
                int pos = dateTimeFormat.contains(" hh") ? dateTimeFormat.indexOf(" hh") : dateTimeFormat.indexOf(" HH");
                String dateOnly = dateTimeFormat.substring(0, pos);
                String timeOnly = dateTimeFormat.substring(pos + 1);
                Calendar cal = Calendar.getInstance();
                cal.setTime(accessedDateTime);
                SimpleDateFormat dateFormatter = new SimpleDateFormat(dateOnly, I18NUtil.getDefaultLocale());
                // Any 'z' is removed from the time pattern so no zone name is printed; both
                // formatters use the default locale and the JVM default zone, as no zone is set on
                // them.
                SimpleDateFormat timeFormatter = new SimpleDateFormat(timeOnly.replace("z", ""), I18NUtil.getDefaultLocale());
                auditDetail.put("accessedDate", dateFormatter.format(cal.getTime()));
                auditDetail.put("accessedTime", timeFormatter.format(cal.getTime()));
                auditDetails.put(i, auditDetail);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }

        return auditDetails;
    }

    /**
     * Parses a dd/MM/yyyy hh:mm a string as wall-clock time in the given zone and returns the
     * absolute instant; 02:30 PM read in a zone 5.5 hours ahead of UTC becomes 09:00 UTC. An
     * unknown zone id falls back to GMT as TimeZone.getTimeZone does, and any failure, including a
     * null argument or an unparseable string, returns null.
     */
    private static Date convertToDefaultTimeZone(String fromTimeZone, String dateString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            sdf.setTimeZone(TimeZone.getTimeZone(fromTimeZone));
            return sdf.parse(dateString);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to convert to default timezone. ", ex);
        }
        return null;
    }

    /**
     * Appends one audit row per call made with a token: the current time, the client address as
     * the servlet container reports it, the API id and the user agent. The request must carry a
     * Long API_ID attribute; without it the cast throws and the failure is only logged.
     */
    public static void updateAudits(HttpServletRequest request, Long authtokenId) {
        long accessedTime = System.currentTimeMillis();
        String ipAddress = request.getRemoteAddr();
        String userAgent = request.getHeader("User-Agent");
        userAgent = userAgent != null ? userAgent.substring(0, Math.min(userAgent.length(), 256)) : null; //Store at most 256 characters of the user agent
        String tableName = "ADSAuthTokenAudit";
        try {
            long apiId = (long) request.getAttribute("API_ID");
            DataObject table = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            Row row = new Row(tableName);
            row.set("ACCESSED_TIME", accessedTime);
            row.set("IP_ADDRESS", ipAddress);
            row.set("USER_AGENT", userAgent);
            row.set("API_ID", apiId);
            row.set("AUTH_TOKEN_ID", authtokenId);
            table.addRow(row);
            CommonUtil.getPersistence().update(table);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to update authtoken audit details in database. ", ex);
        }
    }

    /**
     * The cutoff is the end of today, as TimeUtil.atEndOfDay gives it, minus retentionDays whole
     * days, and rows with ACCESSED_TIME strictly before it are deleted. With retentionDays 30 the
     * cutoff is that end-of-day moment 30 days back, so almost all of that day's audits go along
     * with older ones; a negative count moves the cutoff into the future.
     */
    public static void deleteOldAuditsDetails(long retentionDays) {
        long todayMaxTimeMillis = TimeUtil.atEndOfDay(new Date()).getTime();
        long retentionDaysInMillis = todayMaxTimeMillis - TimeUnit.DAYS.toMillis(retentionDays);
        String tableName = "ADSAuthTokenAudit";
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "ACCESSED_TIME"), retentionDaysInMillis, QueryConstants.LESS_THAN);
            CommonUtil.getPersistence().delete(criteria);
            logger.log(Level.INFO, "Removed audits older than "+retentionDays+" days");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to remove audits older than "+retentionDays+" days", ex);
        }
    }

    /**
     * Collects tokens for each product whose key is in the API_EXPOSE feature map. The running
     * product is listed through getTokens; for another product the GET_API_AUTH_TOKEN reply adds
     * only its totalRecords, not its tokens. A product whose call throws is removed from
     * productIDs, so it is also left out of productDetails. Errors in the main block are logged
     * and the partly filled result is returned.
     */
    public static JSONObject getAllTokens(JSONObject tokenParams) {
        JSONObject tokenWithPagination = new JSONObject();
        List<Long> productIDs = new ArrayList<>();
        JSONObject featureDetails = FeatureUtil.getFeatures("API_EXPOSE");
        Iterator iterator = featureDetails.keys();
        while (iterator.hasNext()) {
            // Feature keys must be decimal product ids; a non-numeric key throws here, outside the
            // try, and the exception reaches the caller.
            productIDs.add(Long.valueOf((String)iterator.next()));
        }
        try {
            long totalRecords = 0;
            JSONArray tokens = new JSONArray();
            for (Iterator<Long> itr = productIDs.iterator(); itr.hasNext();) {
                Long productID = itr.next();
                String tagName = CommonUtil.getProductTagName(productID);
                // A filter replaces the loop's product with the one named by filter.tagName, and
                // the break below ends the loop after that single pass.
                if(tokenParams.has("filter")) {
                    tagName = tokenParams.getJSONObject("filter").optString("tagName", null);
                    productID = CommonUtil.getProductIdByTagName(tagName);
                }
                // The no-argument getProductTagName() names the running product, whose tokens are
                // built locally.
                if (tagName.equals(CommonUtil.getProductTagName())) {
                    JSONObject token = getTokens(tokenParams);
                    if (token.has("tokenDetails")) {
                        JSONArray tokenDetails = token.getJSONArray("tokenDetails");
                        for (int i = 0; i < tokenDetails.length(); i++) {
                            tokens.put(tokenDetails.getJSONObject(i));
                        }
                    }
                    JSONObject paginationDetails = token.getJSONObject("paginationDetails");
                    totalRecords = totalRecords + paginationDetails.getLong("totalRecords");
                } else {
                    try {
                        Properties params = new Properties();
                        params.put("tokenDetails", tokenParams);
                        RestAPI api = new RestAPI();
                        api.execute(productID, "GET_API_AUTH_TOKEN", params);
                        JSONObject token = api.getResponseJSON();
                        JSONObject paginationDetails = token.getJSONObject("paginationDetails");
                        totalRecords = totalRecords + paginationDetails.getLong("totalRecords");
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Unable to make connection to integrated product. ");
                        // Iterator.remove drops the failed product without disturbing the loop
                        // over productIDs.
                        itr.remove();
                    }
                }
                // METrack counts are updated after each product from all tokens gathered so far,
                // filtered inside by that product's tag.
                updateMETrack(productID, tokens);
                if(tokenParams.has("filter")) {
                    break;
                }
            }
            JSONObject pagination = new JSONObject();
            // Pagination runs on the merged list: it is sorted by sortBy.columnName and direction,
            // then the 1-based startIndex and endIndex pick a slice. With startIndex 11 and
            // endIndex 20, array indices 10 to 19 are copied, stopping early if fewer tokens
            // exist; a startIndex of 0 or less leaves the list unsorted and unsliced.
            CommonUtil.getPaginationDetails(totalRecords, tokenParams.getInt("currentPage"), tokenParams.getInt("pageLimit"), pagination);
            tokenWithPagination.put("paginationDetails", pagination);
            if (pagination.getInt("startIndex") > 0) {
                tokens = JSONUtil.sortJSONArray(tokens, tokenParams.getJSONObject("sortBy").optString("columnName", null), tokenParams.getJSONObject("sortBy").getBoolean("isAscending"));
                JSONArray paginatedTokens = new JSONArray();
                for (int i = pagination.getInt("startIndex") - 1; i < tokens.length() && i < pagination.getInt("endIndex"); i++) {
                    paginatedTokens.put(tokens.getJSONObject(i));
                }
                tokens = paginatedTokens;
            }
            tokenWithPagination.put("tokens", tokens);

            // productDetails lists the products still in productIDs, which drops only those
            // removed after a failed remote call.
            JSONArray integratedProducts = new JSONArray();
            for (Long id : productIDs) {
                JSONObject productDetail = new JSONObject();
                productDetail.put("displayName", CommonUtil.getProductDisplayName(id));
                productDetail.put("tagName", CommonUtil.getProductTagName(id));
                integratedProducts.put(productDetail);
            }
            tokenWithPagination.put("productDetails", integratedProducts);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return tokenWithPagination;
    }

    /**
     * Turns the tokens from getAuthTokens into display objects with masked token, sorted scopes,
     * product names, configured time settings, formatted times and raw millisecond fields. A token
     * that fails to convert is logged and skipped. tokenDetails is present only when at least one
     * token converted, and paginationDetails unless counting fails.
     */
    public static JSONObject getTokens(JSONObject tokenParams) {
        JSONObject tokenWithPagination = new JSONObject();
        JSONArray tokenDetails = new JSONArray();
        List<ADSAuthToken> authtokens = getAuthTokens(tokenParams);
        String locStr = tokenParams.optString("LOCALE", null);
        // LOCALE is used as a language code only, so 'fr' gives French with no country; it affects
        // createdOn alone, while the other times use TimeUtil's one-argument form.
        Locale locale = locStr != null ? new Locale(locStr) : I18NUtil.getDefaultLocale();
        
        for (ADSAuthToken authtoken : authtokens) {
            try {
                JSONObject tokenDetail = new JSONObject();
                tokenDetail.put("authtokenId", authtoken.getId());
                tokenDetail.put("scrambledToken", authtoken.getScrambledToken());
                tokenDetail.put("scopes", ADSAuthScopeHandler.getSortedAuthScopes(authtoken.getScopes()));
                tokenDetail.put("tagName", CommonUtil.getProductTagName());
                tokenDetail.put("componentName", CommonUtil.getProductDisplayName());
                // TimeUtil's configured settings are merged into each token object, so those keys
                // sit beside the token fields.
                tokenDetail = JSONUtil.appendJSON(tokenDetail, TimeUtil.getConfiguredSettings());
                String createdOn = TimeUtil.convertToTimeZone(new Date(authtoken.getCreationTime().getTime()), locale);
                tokenDetail.put("createdOn", createdOn);
                String expiresOn = authtoken.getExpirationTime() != null ? TimeUtil.convertToTimeZone(new Date(authtoken.getExpirationTime().getTime())) : NEVER_EXPIRES;
                tokenDetail.put("expiresOn", expiresOn);
                boolean hasAudit = (authtoken.getLastAccessedTime() != null);
                tokenDetail.put("hasAudit", hasAudit);
                String lastAccessedTime = hasAudit ? TimeUtil.convertToTimeZone(new Date(authtoken.getLastAccessedTime().getTime())) : NEVER_ACCESSED;
                tokenDetail.put("lastAccessedTime", lastAccessedTime);
                // Audit filter defaults span the whole day of the last access and start no earlier
                // than creation, all in the English dd/MM/yyyy hh:mm a pattern that getAudits
                // parses back through convertToDefaultTimeZone.
                if (hasAudit) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
                    Date configuredDateTime = new Date(authtoken.getLastAccessedTime().getTime());
                    tokenDetail.put("auditFromDate", sdf.format(TimeUtil.atStartOfDay(configuredDateTime)));
                    tokenDetail.put("auditToDate", sdf.format(TimeUtil.atEndOfDay(configuredDateTime)));
                    tokenDetail.put("auditMinDate", sdf.format(new Date(authtoken.getCreationTime().getTime())));
                }
                tokenDetail.put("isRevoked", authtoken.getTokenState().isRevoked());
                tokenDetail.put("isExpired", authtoken.getTokenState().isExpired());
                // Raw values let getAllTokens sort by column: a token that never expires gets
                // Long.MAX_VALUE and one never accessed gets Long.MIN_VALUE, so in ascending order
                // they come last and first.
                tokenDetail.put("CREATION_TIME", authtoken.getCreationTime().getTime());
                tokenDetail.put("EXPIRATION_TIME", authtoken.getExpirationTime() != null ? authtoken.getExpirationTime().getTime() : Long.MAX_VALUE);
                tokenDetail.put("LAST_ACCESSED_TIME", authtoken.getLastAccessedTime() != null ? authtoken.getLastAccessedTime().getTime() : Long.MIN_VALUE);
                tokenDetails.put(tokenDetail);
                tokenWithPagination.put("tokenDetails", tokenDetails);
            } catch (Exception ex) {
                logger.log(Level.INFO, " ", ex);
            }
        }
        try {
            TokenState tokenState = null;
            if (tokenParams.has("tokenState")) {
                tokenState = TokenState.getInstance(tokenParams.getInt("tokenState"));
            }
            JSONObject pagination = new JSONObject();
            // When all tokens may be shown, the total is a database count of AUTH_TOKEN rows
            // matching the state filter; otherwise it is the size of the account-filtered list. A
            // null interface throws here and only the pagination part is lost.
            long totalRecords = adsAuthTokenInterface.canShowAllToken() ? DBUtil.getCount("ADSAuthTokens", getCriteria(tokenState)) : authtokens.size();
            CommonUtil.getPaginationDetails(totalRecords, tokenParams.getInt("currentPage"), tokenParams.getInt("pageLimit"), pagination);
            tokenWithPagination.put("paginationDetails", pagination);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }

        return tokenWithPagination;
    }

    /**
     * Creates an AUTH_TOKEN for the interface's current account from the scopes array as
     * ADSAuthScopeHandler.getScopes resolves it, an 'expires' value and a product tagName, saves
     * it through setInstance and returns the token string the new object carries.
     */
    public static String generateToken(JSONObject tokenDetails) throws Exception {
        JSONArray scopeList = tokenDetails.getJSONArray("scopes");
        Set<ADSAuthScope> scopes = ADSAuthScopeHandler.getScopes(scopeList);
        Timestamp expirationTime = null;
        // 'expires' is either NEVER_EXPIRES or a dd/MM/yyyy HH:mm:ss time in the JVM default zone;
        // a missing key yields an empty string, which is not '-1', so parsing throws to the
        // caller. A time already past throws an Exception whose message is
        // ads.admin.apisettings.invalid_token.
        if (!tokenDetails.optString("expires").equals(NEVER_EXPIRES)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sdf.parse(tokenDetails.optString("expires", null)));
            expirationTime = new Timestamp(calendar.getTimeInMillis());
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                throw new Exception("ads.admin.apisettings.invalid_token");
            }
        }

        Long accountId = adsAuthTokenInterface.getAccountID();
        ADSAuthToken authtoken = new ADSAuthToken(scopes, expirationTime, accountId);
        String tagName = tokenDetails.optString("tagName", null);
		Long productID = CommonUtil.getProductIdByTagName(tagName);
		authtoken.setProductId(productID);
        // setInstance does not rethrow, so a failed insert still returns the token string, with
        // the object's id left null.
        setInstance(authtoken);
        return authtoken.getToken();
    }

    /**
     * Keeps AUTH_TOKEN rows and removes only the other types for the product and account; Java
     * wraps the single account, even a null one, into a one-element array, so the account
     * condition is always added.
     */
    public static boolean removeAllTokens(Long productId, Long accountId) {
        return removeAllTokens(true, productId, accountId);
    }

    /**
     * Deletes ADSAuthTokens rows of one product, skipping AUTH_TOKEN rows when
     * skipAuthTokenRemoval is true, limited to the given accounts with an IN condition when the
     * array is not null. Returns false for a null product or a failed delete, and true otherwise,
     * whether or not any row matched.
     */
    public static boolean removeAllTokens(boolean skipAuthTokenRemoval, Long productId, Long... accountId) {
        if (productId == null) {
            return false;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSAuthTokens", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            if (skipAuthTokenRemoval) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokens", "TOKEN_TYPE"), (Integer)TokenType.AUTH_TOKEN.getValue(), QueryConstants.NOT_EQUAL));
            }
            if (accountId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokens", "ACCOUNT_ID"), accountId, QueryConstants.IN));
            }
            CommonUtil.getPersistence().delete(criteria);
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to remove token. ", ex);
            return false;
        }
    }

    /**
     * Deletes by product, IS_FETCHED, account and type rather than by id, so every row sharing
     * those four values is removed and the object's id and token play no part; generateToken uses
     * this to drop the previous token of the same kind before inserting.
     */
    public static boolean removeToken(ADSAuthToken authToken) {
        if (authToken.getProductId() == null) {
            return false;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSAuthTokens", "PRODUCT_ID"), authToken.getProductId(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokens", "IS_FETCHED"), authToken.isFetched(), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokens", "ACCOUNT_ID"), authToken.getAccountId(), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokens", "TOKEN_TYPE"), (Integer)authToken.getTokenType().getValue(), QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(criteria);
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to remove token. ", ex);
            return false;
        }
    }

    /**
     * Counts the tokens whose tagName matches this product, case-insensitively. A token only
     * expired adds to expired, one only revoked to revoked, and one that is both adds to neither;
     * active is the remainder, so 10 tokens with 3 expired only and 2 revoked only give 10 - 3 - 2
     * = 5 active.
     */
    public static void updateMETrack(long productId, JSONArray tokens) {
        try {
            String tagName = CommonUtil.getProductTagName(productId);
            int expiredTokens = 0;
            int revokedTokens = 0;
            int totalTokens = 0;
            for (int i = 0; i < tokens.length(); i++) {
                JSONObject eachToken = tokens.getJSONObject(i);
                if (eachToken.optString("tagName").equalsIgnoreCase(tagName)) {
                    totalTokens++;
                    if (eachToken.getBoolean("isExpired") && !eachToken.getBoolean("isRevoked")) {
                        expiredTokens++;
                    } else if(!eachToken.getBoolean("isExpired") && eachToken.getBoolean("isRevoked")) {
                        revokedTokens++;
                    }
                }
            }
            // A product with no matching tokens records nothing; otherwise API_EXPOSE is switched
            // on for it before its audit is read.
            if (totalTokens <= 0) {
                return;
            }
            if (!FeatureUtil.getProductFeatureStatus(productId, "API_EXPOSE")) {
                FeatureUtil.setProductFeatureStatus("API_EXPOSE", true, null, productId);
            }
            JSONObject meTrackDetails = FeatureUtil.getFeatureAudit(productId, "API_EXPOSE");
            int activeTokens = totalTokens - expiredTokens - revokedTokens;
            // The stored figures are replaced when none exists yet for active or when any stored
            // active, expired or revoked count is below the new one; a rise in one count then
            // overwrites all four, and if none rose the stored values stay.
            if ((meTrackDetails.has("active") && meTrackDetails.getInt("active") < activeTokens) || (meTrackDetails.has("expired") && meTrackDetails.getInt("expired") < expiredTokens) || (meTrackDetails.has("revoked") && meTrackDetails.getInt("revoked") < revokedTokens) || (meTrackDetails.isNull("active"))) {
                meTrackDetails.put("active", activeTokens);
                meTrackDetails.put("expired", expiredTokens);
                meTrackDetails.put("revoked", revokedTokens);
                meTrackDetails.put("total", totalTokens);
                FeatureUtil.addFeatureAudit(productId, "API_EXPOSE", meTrackDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to update API Settings METrack details. ", ex);
        }
    }
    
    /**
     * Returns an access token for calling another product on behalf of the current user's account,
     * or with a null account when no credential exists. Each stored token that is not valid is
     * deleted before the next stage is tried, and failed remote calls end in an exception carrying
     * the response text.
     */
    public static ADSAuthToken fetchAccessToken(Long productId) throws Exception {
    	Long accountId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getAccountId() : null;
    	
    	/**
    	 * Check Access Token
    	 */
    	ADSAuthToken accessToken = getToken(productId, accountId, ADSAuthToken.TokenType.ACCESS_TOKEN);
    	if (accessToken.isValid()) {
    		return accessToken;
    	}
    	// Deletes the stale stored access token for this product and account so the one saved
    	// later is the only one.
    	removeToken(accessToken);

    	/**
    	 * Get Access Token using Refresh Token
    	 */
    	ADSAuthToken refreshToken = getToken(productId, accountId, ADSAuthToken.TokenType.REFRESH_TOKEN);
    	if (refreshToken.isValid()) {
    		logger.info("Going to fetch the access token using the refresh token...");
        	RestAPI restAPI = new RestAPI();
        	Properties headers = new Properties();
        	// The refresh token goes in the same 'FwToken <value>' Authorization form that
        	// getFwToken reads from incoming requests.
        	headers.setProperty("Authorization", "FwToken "+refreshToken.getToken());
        	restAPI.setRequestHeaders(headers);
        	restAPI.execute(productId, "GET_ACCESS_TOKEN", new Properties());
        	if (restAPI.isCommunicationFailed()) {
        		throw new Exception(restAPI.getResponseText());
        	}
        	JSONObject result = restAPI.getResponseJSON();
        	// A reply without ACCESS_TOKEN is not an error: control falls through, the refresh
        	// token is deleted and a full fetch follows.
        	if (result.has("ACCESS_TOKEN")) {
        		logger.info("Successfully fetched the access token.");
        		return saveAccessToken(productId, accountId, result);
        	}
    	}
    	removeToken(refreshToken);
    	
    	/**
    	 * Fetch New Refresh and Access Token
    	 */
    	logger.info("Going to fetch both the refresh and access token using HS_KEY...");
    	RestAPI restAPI = new RestAPI();
    	restAPI.execute(productId, "GET_REFRESH_TOKEN");
    	JSONObject result = restAPI.getResponseJSON();
    	// Both tokens must be in the reply; the refresh token is stored first and the saved access
    	// token is returned, while any other outcome throws with the raw response text.
    	if (!restAPI.isCommunicationFailed() && result.has("REFRESH_TOKEN") && result.has("ACCESS_TOKEN")) {
    		logger.info("Fetched both the refresh and access token.");
    		saveRefreshToken(productId, accountId, result);
    		return saveAccessToken(productId, accountId, result);
    	}
    	throw new Exception(restAPI.getResponseText());
    }
    
    /**
     * Looks up the stored token fetched from the product for this account and type. When no row
     * matches, or reading fails, the caller gets an object with only fetched set instead of null.
     */
    public static ADSAuthToken getToken(Long productId, Long accountId, TokenType tokenType) {
    	ADSAuthToken token = new ADSAuthToken();
    	token.setFetched(true);
    	
    	try {
    		String tableName = "ADSAuthTokens";
    		Criteria criteria = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL)
    							.and(new Criteria(Column.getColumn(tableName, "IS_FETCHED"), true, QueryConstants.EQUAL))
    							.and(new Criteria(Column.getColumn(tableName, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL))
    							.and(new Criteria(Column.getColumn(tableName, "TOKEN_TYPE"), tokenType.getValue(), QueryConstants.EQUAL));
    		DataObject authTokenDO = CommonUtil.getPersistence().get(tableName, criteria);
    		if (!authTokenDO.isEmpty()) {
    			token = getTokenDataFromDB(authTokenDO, token);
    		}
    	} catch (Exception ex) {
            logger.log(Level.INFO, "Unable to get token from db. ", ex);            
        }
    	return token;
    }
    
    /**
     * Static synchronized, so this and generateAccessToken share the class lock and one
     * remove-then-insert cannot interleave with another made through them in this JVM.
     */
    public static synchronized ADSAuthToken generateRefreshToken(Long productId, Long accountId) {
    	long expirationTime = getExpirationTime(TokenType.REFRESH_TOKEN);
    	return generateToken(productId, accountId, ADSAuthToken.TokenType.REFRESH_TOKEN, expirationTime);
    }
    
    /**
     * Same lock as generateRefreshToken; expiry is now plus the configured access-token duration.
     */
    public static synchronized ADSAuthToken generateAccessToken(Long productId, Long accountId) {
    	long expirationTime = getExpirationTime(TokenType.ACCESS_TOKEN);
    	return generateToken(productId, accountId, ADSAuthToken.TokenType.ACCESS_TOKEN, expirationTime);
    }
    
    /**
     * Creates a token issued by this side, with IS_FETCHED false, first deleting through
     * removeToken any earlier one of the same product, account and type, then inserting it through
     * setInstance. The token string and creation time come from the new ADSAuthToken object
     * itself.
     */
    public static ADSAuthToken generateToken(Long productId, Long accountId, TokenType tokenType, long expirationTime) {
    	ADSAuthToken token = new ADSAuthToken();
    	token.setTokenType(tokenType);
    	token.setProductId(productId);
    	token.setAccountId(accountId);
    	token.setExpirationTime(new Timestamp(expirationTime));
    	token.setFetched(false);
    	removeToken(token);	    	
    	setInstance(token);
    	return token;
    }
    
    /**
     * Adds the configured number of seconds to the current time; with the access default of 28800
     * seconds the result is now plus 8 hours, and a duration of -1 gives a time one second ago.
     */
    public static long getExpirationTime(TokenType tokenType) {
    	int seconds = getExpiryDuration(tokenType);
    	Calendar calendar = Calendar.getInstance();
    	calendar.add(Calendar.SECOND, seconds);
    	return calendar.getTimeInMillis();
    }
    
    /**
     * Defaults are 864000 seconds (10 days) for refresh and 28800 seconds (8 hours) for access;
     * the override is read from the settings of CommonUtil.getProductId(), not from the product
     * passed elsewhere. A non-numeric stored value throws NumberFormatException, and any other
     * type returns -1.
     */
    public static int getExpiryDuration(TokenType tokenType) {
    	if (tokenType.equals(ADSAuthToken.TokenType.REFRESH_TOKEN)) {
    		return Integer.parseInt(getConfigParam(CommonUtil.getProductId(),"REFRESH_TOKEN_EXPIRY_DURATION","864000"));
    	} else if (tokenType.equals(ADSAuthToken.TokenType.ACCESS_TOKEN)) {
    		return Integer.parseInt(getConfigParam(CommonUtil.getProductId(),"ACCESS_TOKEN_EXPIRY_DURATION","28800"));
    	} else {
    		return -1;
    	}
    }
    
    /**
     * Reads REFRESH_TOKEN.token and REFRESH_TOKEN.expiryDuration from the remote reply and stores
     * them; a missing object or field is logged and gives null instead of an exception.
     */
    public static ADSAuthToken saveRefreshToken(Long productId, Long accountId, JSONObject result) {
    	try {
			String token = result.getJSONObject("REFRESH_TOKEN").optString("token", null);
			int expiryDuration = result.getJSONObject("REFRESH_TOKEN").getInt("expiryDuration");
			return saveToken(TokenType.REFRESH_TOKEN, token, productId, accountId, expiryDuration);
		} catch (Exception ex) {
			logger.log(Level.INFO,"Unable to copy refresh token.", ex);
			return null;
		}
    }
    
    /**
     * Same as saveRefreshToken for the ACCESS_TOKEN part of the reply; fetchAccessToken returns
     * this result directly, so a null here reaches its caller.
     */
    public static ADSAuthToken saveAccessToken(Long productId, Long accountId, JSONObject result) {
    	try {
			String token = result.getJSONObject("ACCESS_TOKEN").optString("token", null);
			int expiryDuration = result.getJSONObject("ACCESS_TOKEN").getInt("expiryDuration");
			return saveToken(TokenType.ACCESS_TOKEN, token, productId, accountId, expiryDuration);
		} catch (Exception ex) {
			logger.log(Level.INFO,"Unable to copy access token.", ex);
			return null;
		}
    }
    
    /**
     * Stores a token received from another product, marked fetched, with expiry set to now plus
     * expiryDuration seconds on this machine's clock. Older rows are not deleted here;
     * fetchAccessToken removes stale ones before saving.
     */
    public static ADSAuthToken saveToken(TokenType tokenType, String token, Long productId,
    									 Long accountId, int expiryDuration) {
    	ADSAuthToken authToken = new ADSAuthToken();
        authToken.setTokenType(tokenType);
        authToken.setToken(token);
        authToken.setProductId(productId);
        authToken.setAccountId(accountId);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, expiryDuration);
        authToken.setExpirationTime(new Timestamp(calendar.getTimeInMillis()));
        authToken.setFetched(true);
        setInstance(authToken);
        return authToken;
    }
    
    /**
     * Returns what follows 'FwToken ' in the Authorization header, matched case-sensitively with
     * one space: 'FwToken abc123' yields 'abc123', while 'Bearer abc123' or a missing header
     * yields null.
     */
    public static String getFwToken(HttpServletRequest request) {
    	String authzType = "FwToken ";
		String authz = request.getHeader("Authorization");
    	return (authz != null && authz.startsWith(authzType)) ? authz.substring(authzType.length()) : null;
    }
    
    /**
     * Finds the product's entry by its id as a string; a missing product, a missing parameter or
     * any error gives defaultValue, and a numeric value is returned in its string form.
     */
    public static String getConfigParam(long productId, String paramName, String defaultValue) {
    	try {
			JSONObject configParams = getConfigParams();
			if (!configParams.has(String.valueOf(productId))) {
				return defaultValue;
			}
			JSONObject productConfigParam = configParams.getJSONObject(String.valueOf(productId));
			return productConfigParam.optString(paramName, defaultValue);
		} catch (Exception ex) {
			logger.log(Level.INFO,"Unable to get authtoken configuration params.", ex);
			return defaultValue;
		}
    }
    
    /**
     * Loads every ADSAuthTokenParams row into the static cache, one object per PRODUCT_ID with
     * three duration settings, later rows for the same product overwriting earlier ones. The field
     * is set before the query, so a failed or partial load stays cached and is not retried. A null
     * column value removes its key through JSONObject.put, leaving getConfigParam to use its
     * default.
     */
    public static JSONObject getConfigParams() {
    	if (configParams != null) {
    		return configParams;
    	}
    	configParams = new JSONObject();
    	String tableName = "ADSAuthTokenParams";
    	try {
    		DataObject table = CommonUtil.getPersistence().get(tableName, (Criteria) null);
    		if (!table.isEmpty()) {
    			Iterator itr = table.getRows(tableName);
    			while (itr.hasNext()) {
    				Row row = (Row) itr.next();
    				String productId = String.valueOf(row.get("PRODUCT_ID"));
					JSONObject productConfigParams = configParams.has(productId) ? configParams.getJSONObject(productId) : new JSONObject();
    				productConfigParams.put("MIN_THRESHOLD_DURATION", row.get("MIN_THRESHOLD_DURATION"));
    				productConfigParams.put("REFRESH_TOKEN_EXPIRY_DURATION", row.get("REFRESH_TOKEN_EXPIRY_DURATION"));
    				productConfigParams.put("ACCESS_TOKEN_EXPIRY_DURATION", row.get("ACCESS_TOKEN_EXPIRY_DURATION"));
    				configParams.put(productId, productConfigParams);
    			}
    		}
    	} catch (Exception ex) {
    		logger.log(Level.INFO,"Unable to get authtoken configuration params.", ex);
    	}
    	return configParams;
    }
    
    /**
     * Maps user ids to AaaLogin rows, each login to its account through AaaAccount, and revokes
     * that account's active tokens, one pass per login row found.
     */
    public static void revokeAccountTokens(Long[] userIds) {
		Criteria aaaLoginCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds, QueryConstants.IN);
    	Iterator iterator = DBUtil.getRows("AaaLogin", aaaLoginCriteria);
    	while (iterator.hasNext()) {
    		Row aaaLoginRow = (Row) iterator.next();
    		Long loginId = (Long) aaaLoginRow.get("LOGIN_ID");
    		Criteria aaaAccountCriteria = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
    		Long accountId = (Long) DBUtil.getColumnValue("AaaAccount", "ACCOUNT_ID", aaaAccountCriteria);
    		revokeAccountTokens(accountId);
    	}
    }
    
    /**
     * Marks each active AUTH_TOKEN of the account REVOKED; as each has an id, setInstance updates
     * just state and account, and a later read combines a passed expiry into REVOKED_AND_EXPIRED.
     */
    public static void revokeAccountTokens(Long accountId) {
		try {
			JSONObject tokenParams = new JSONObject();
	    	tokenParams.put("tokenState", TokenState.ACTIVE.getValue());
			List<ADSAuthToken> authTokens = getAuthTokens(tokenParams, accountId);
			for (ADSAuthToken authToken : authTokens) {
				authToken.setTokenState(TokenState.REVOKED);
				setInstance(authToken);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,"Unable to revoke authtoken", ex);
		}
    }

    /**
     * True when getAuthTokens finds at least one AUTH_TOKEN row of the account stored in the
     * ACTIVE state.
     */
    public static boolean isActiveAuthTokenAvailable(Long accountId) {
        JSONObject tokenParams = new JSONObject();
        tokenParams.put("tokenState", TokenState.ACTIVE.getValue());
        List<ADSAuthToken> authTokens = getAuthTokens(tokenParams, accountId);
        return !authTokens.isEmpty();
    }

    /**
     * Finds the stored token for a product and scope name through the scope join, fills it through
     * getTokenDataFromDB and attaches one scope that carries only the name. With no match, or on
     * an error, an empty token is returned.
     */
    public static ADSAuthToken getExternalApiAuthToken(Long productId, String scope){
        ADSAuthToken token = new ADSAuthToken();
        try {
            DataObject authTokenDO = getExposedAPiTokenDO(productId, scope);
            if (!authTokenDO.isEmpty()) {
                token = getTokenDataFromDB(authTokenDO, token);
                ADSAuthScope authScope = new ADSAuthScope();
                authScope.setName(scope);
                Set<ADSAuthScope> scopes = new HashSet<>();
                scopes.add(authScope);
                token.setScopes(scopes);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching exposed api auth type: ", e);
        }
        return token;
    }

    /**
     * Shared by getToken and getExternalApiAuthToken; like read it derives expiry and writes the
     * new state back, but it also reads IS_FETCHED, loads no scopes and applies the early-expiry
     * threshold described below.
     */
    private static ADSAuthToken getTokenDataFromDB(DataObject table, ADSAuthToken token) throws Exception {
        String tableName = "ADSAuthTokens";
        Row row = table.getFirstRow(tableName);
        token.setId((Long) row.get("AUTH_TOKEN_ID"));
        String authtoken = (String) row.get("AUTH_TOKEN");
        token.setToken(authtoken);
        token.setCreationTime(new Timestamp((Long) row.get("CREATION_TIME")));
        Timestamp expirationTime = row.get("EXPIRATION_TIME") != null ? new Timestamp((Long) row.get("EXPIRATION_TIME")) : null;
        token.setExpirationTime(expirationTime);
        int authtokenState = (int) row.get("AUTH_TOKEN_STATE");
        TokenState tokenState = TokenState.getInstance(authtokenState);
        boolean isRevoked = tokenState.isRevoked();
        boolean isExpired = tokenState.isExpired();

        if (!isExpired && expirationTime != null) {
            // The minimum threshold, 30 seconds by default, marks a token expired that many
            // seconds early, so a token with 20 seconds left is seen as expired while one with
            // 40 seconds left is still valid; 30 becomes 30000 milliseconds.
            int THRESHOLD_TIME = Integer.parseInt(getConfigParam(CommonUtil.getProductId(),"MIN_THRESHOLD_DURATION","30")) * 1000;
            Timestamp now = new Timestamp(System.currentTimeMillis() + THRESHOLD_TIME);
            if (expirationTime.before(now)) {
                tokenState = isRevoked ? TokenState.REVOKED_AND_EXPIRED : TokenState.EXPIRED;
                row.set("AUTH_TOKEN_STATE", tokenState.getValue());
                table.updateRow(row);
                table = CommonUtil.getPersistence().update(table);
            }
        }
        token.setTokenState(tokenState);
        token.setAccountId((Long) row.get("ACCOUNT_ID"));
        token.setAccountId(row.get("ACCOUNT_ID") != null ? (Long) row.get("ACCOUNT_ID") : null);
        token.setTokenType(TokenType.getInstance((Integer) row.get("TOKEN_TYPE")));
        token.setProductId((Long) row.get("PRODUCT_ID"));
        // IS_FETCHED is set from the row, which is the value removeToken later matches on.
        token.setFetched((Boolean)row.get("IS_FETCHED"));
        return token;
    }

    /**
     * Stores an external API token for a product and scope name: if a token row already exists for
     * that pair, only its AUTH_TOKEN changes; otherwise a new ACTIVE AUTH_TOKEN row marked
     * IS_EXTERNAL, a new scope row with an empty description and a link row are added. All changes
     * go out in one update, and errors are logged at SEVERE and not rethrown.
     */
    public static void saveExternalAPIToken(String token, Long productId, String scope) {
        try {
            DataObject dataObject = getExposedAPiTokenDO(productId, scope);
            // containsTable tells whether the join returned a token row; if several match, only
            // the first is changed.
            if(dataObject.containsTable("ADSAuthTokens")) {
                Row row = dataObject.getFirstRow("ADSAuthTokens");
                row.set("AUTH_TOKEN", token);
                dataObject.updateRow(row);
            }
            else{
                Row tokenRow = new Row("ADSAuthTokens");
                Row scopeRow = new Row("ADSAuthScopes");
                Row tokenVsScope = new Row("ADSAuthTokenVsScope");

                tokenRow.set("AUTH_TOKEN", token);
                tokenRow.set("AUTH_TOKEN_STATE", TokenState.ACTIVE.getValue());
                tokenRow.set("PRODUCT_ID", productId);
                tokenRow.set("TOKEN_TYPE", TokenType.AUTH_TOKEN.getValue());
                tokenRow.set("IS_EXTERNAL", true);
                tokenRow.set("CREATION_TIME", (new Timestamp(System.currentTimeMillis())).getTime());

                scopeRow.set("SCOPE_NAME", scope);
                scopeRow.set("DESCRIPTION", "");

                // The link row takes its ids from the two new rows before they are saved, so all
                // three rows are written together in the update below.
                tokenVsScope.set("AUTH_TOKEN_ID", tokenRow.get("AUTH_TOKEN_ID"));
                tokenVsScope.set("SCOPE_ID", scopeRow.get("SCOPE_ID"));

                dataObject.addRow(tokenRow);
                dataObject.addRow(scopeRow);
                dataObject.addRow(tokenVsScope);
            }
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception while saving exposed api token: ", e);
        }
    }

    /**
     * Inner joins the token, link and scope tables, so only tokens of this product that have a
     * scope with exactly this name are returned; only ADSAuthTokens columns are selected, and the
     * result may be empty.
     */
    private static DataObject getExposedAPiTokenDO(Long productId, String scope) throws Exception{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthTokens"));

        selectQuery.addJoin(new Join("ADSAuthTokens", "ADSAuthTokenVsScope",
                new String[]{"AUTH_TOKEN_ID"}, new String[]{"AUTH_TOKEN_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ADSAuthTokenVsScope", "ADSAuthScopes",
                new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("ADSAuthScopes","SCOPE_NAME"),
                scope, QueryConstants.EQUAL)
                .and(Column.getColumn("ADSAuthTokens","PRODUCT_ID"),productId, QueryConstants.EQUAL);

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthTokens","*"));

        return CommonUtil.getPersistence().get(selectQuery);
    }
}
