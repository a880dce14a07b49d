/*
 * Manages API auth tokens kept in ADSAuthTokens, along with their scope links, access audits and
 * lifecycle state, through the platform persistence layer. read and write map between ADSAuthToken
 * objects and table rows. read also marks tokens whose expiration time has passed as expired and
 * saves that change, so getInstance, getAuthTokens and getTokens all see the current state.
 * getTokens turns this product's tokens into JSON with display times and pagination, and
 * getAllTokens combines that with record counts fetched over REST from other products, then sorts
 * and pages the list and records usage counts through updateMETrack. updateAudits logs each
 * access, which getAudits and read's last-access lookup read back, and most failures are logged at
 * INFO and turned into empty or partial results instead of being thrown.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthToken.TokenState;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and the only shared state is the interface implementation, which is set
 * when the class loads and can be replaced through the setter.
 */
public class ADSAuthTokenHandler {

  /**
   * Sentinel with two uses: generateToken takes it as the "expires" input meaning no expiration,
   * and getTokens returns it as expiresOn for tokens without an expiration time.
   */
  public static final String NEVER_EXPIRES = "-1";
  /**
   * Shown as lastAccessedTime in getTokens when a token has no audit rows.
   */
  public static final String NEVER_ACCESSED = "-";

  /**
   * Supplies the caller's account ID and whether all accounts' tokens may be listed; it stays null
   * if the static initializer fails.
   */
  private static ADSAuthTokenInterface adsAuthTokenInterface;

  private static Logger logger = Logger.getLogger("ADSLogger");

  static {
    // A failure here is only logged, so the class still loads with a null interface; getAuthTokens
    // checks for null before using it.
    try {
      setADSAuthTokenInterface(ADSObjectBuilder.getInstance().getADSAuthTokenInterfaceImpl());
    }
    catch(Exception ex) {
      logger.log(Level.INFO, "Unable to get ADSAuthTokenInterfaceImpl class. ", ex);
    }
  }

  public static ADSAuthTokenInterface getADSAuthTokenInterface() {
    return adsAuthTokenInterface;
  }

  /**
   * Replaces the implementation for every later caller, because the field is static.
   */
  public static void setADSAuthTokenInterface(ADSAuthTokenInterface adsAuthTokenInterface) {
    ADSAuthTokenHandler.adsAuthTokenInterface = adsAuthTokenInterface;
  }

  /**
   * Loads a token by its numeric ID; if the lookup fails, the returned object has a null ID.
   */
  public static ADSAuthToken getInstance(Long authtokenId) {

    ADSAuthToken authtoken = new ADSAuthToken();
    authtoken.setId(authtokenId);

    return read(authtoken);
  }

  public static ADSAuthToken getInstance(String authtoken) {

    ADSAuthToken authtokenObj = new ADSAuthToken();

    // A value containing "*" is treated as the masked display form and stored as the scrambled
    // token, not as the token itself.
    if(authtoken.contains("*")) {
      authtokenObj.setScrambledToken(authtoken);
    }
    else {
      authtokenObj.setToken(authtoken);
    }
    return read(authtokenObj);
  }

  /**
   * Fills the given token object from the database by ID if one is set, otherwise by token string,
   * and returns the same object. It first loads the token row with its scope rows, then runs a
   * second query joined with audit rows to find the last access time.
   */
  private static ADSAuthToken read(ADSAuthToken adsAuthToken) {

    String tableName = "ADSAuthTokens";
    List<String> tableList = new ArrayList<String>();
    tableList.add(tableName);
    tableList.add("ADSAuthTokenVsScope");
    Criteria criteria = null;
    // ID takes precedence, so a token object that already has an ID is always looked up by ID.
    if(adsAuthToken.getId() != null) {
      criteria = new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_ID"), adsAuthToken.getId(), 0);
    }
    else {
      criteria = new Criteria(Column.getColumn(tableName, "AUTH_TOKEN"), adsAuthToken.getToken(), 0);
    }
    try {
      // Fetching both tables in one call lets getRows below follow the token row to its linked
      // scope rows.
      DataObject table = CommonUtil.getPersistence().get(tableList, criteria);
      // When no row matches, the object keeps only the fields the caller set.
      if(!table.isEmpty()) {
        Row row =  table.getFirstRow(tableName);
        adsAuthToken.setId((Long)row.get("AUTH_TOKEN_ID"));
        String authtoken = (String)row.get("AUTH_TOKEN");
        adsAuthToken.setToken(authtoken);
        // Keeps the first and last four characters and masks the middle with 16 asterisks; for
        // example, a 32-character token "abcd…wxyz" becomes "abcd****************wxyz", 24
        // characters long.
        String scrambledToken = authtoken.substring(0, 4) + StringUtils.repeat("*", 16) + authtoken.substring(authtoken.length() - 4);
        adsAuthToken.setScrambledToken(scrambledToken);
        adsAuthToken.setCreationTime(new Timestamp((Long)row.get("CREATION_TIME")));

        // A null EXPIRATION_TIME column means the token never expires, and expirationTime stays
        // null.
        Timestamp expirationTime = null;
        if(row.get("EXPIRATION_TIME") != null) {
          expirationTime = new Timestamp((Long)row.get("EXPIRATION_TIME"));
        }
        adsAuthToken.setExpirationTime(expirationTime);

        int authtokenState = (Integer)row.get("AUTH_TOKEN_STATE");
        TokenState tokenState = TokenState.getInstance(authtokenState);
        boolean isRevoked = tokenState.isRevoked();
        boolean isExpired = tokenState.isExpired();
        // Expiry is applied when the token is read: a token not yet marked expired whose
        // expiration time is in the past becomes EXPIRED, or REVOKED_AND_EXPIRED if it was
        // revoked, and that state is saved before the object is returned.
        if(!isExpired && expirationTime != null) {
          Timestamp now = new Timestamp(System.currentTimeMillis());
          if(expirationTime.before(now)) {
            tokenState = isRevoked ? TokenState.REVOKED_AND_EXPIRED : TokenState.EXPIRED;
            row.set("AUTH_TOKEN_STATE", tokenState.getValue());
            table.updateRow(row);
            table = CommonUtil.getPersistence().update(table);
          }
        }
        adsAuthToken.setTokenState(tokenState);

        adsAuthToken.setAccountId((Long)row.get("ACCOUNT_ID"));

        Set<ADSAuthScope> scopes = new HashSet<ADSAuthScope>();
        Iterator itr = table.getRows("ADSAuthTokenVsScope", row);
        while(itr.hasNext()) {
          Row scopeRow = (Row)itr.next();
          // Each scope is resolved through ADSAuthScopeHandler from the SCOPE_ID on the link row.
          ADSAuthScope scope = ADSAuthScopeHandler.getInstance((Long)scopeRow.get("SCOPE_ID"));
          scopes.add(scope);
        }
        adsAuthToken.setScopes(scopes);
      }

      // Reuses the same ID-or-token criteria for a join with the audit table; this also runs when
      // the first query found nothing.
      tableList = new ArrayList<String>();
      tableList.add(tableName);
      tableList.add("ADSAuthTokenAudit");
      table = CommonUtil.getPersistence().get(tableList, criteria);
      if(!table.isEmpty()) {
        // Sorts by ACCESSED_TIME with the ascending flag false, so the first audit row is the
        // latest access.
        table.sortRows("ADSAuthTokenAudit", new SortColumn[]{new SortColumn(Column.getColumn("ADSAuthTokenAudit", "ACCESSED_TIME"), false)});
        adsAuthToken.setLastAccessedTime(new Timestamp((Long)table.getFirstRow("ADSAuthTokenAudit").get("ACCESSED_TIME")));
      }
    }
    catch(Exception ex) {
      logger.log(Level.INFO, "Unable to read authtoken details from database. ", ex);
      // On any exception the ID is cleared, which tells callers the read did not succeed.
      adsAuthToken.setId(null);
    }
    return adsAuthToken;
  }

  public static void setInstance(ADSAuthToken authtoken) {
    write(authtoken);
  }

  /**
   * An object with no ID is inserted as a new token together with its scope links. An object with
   * an ID only has its state and account ID updated; the token string, times and scopes are left
   * unchanged. Errors are logged and not rethrown.
   */
  private static void write(ADSAuthToken authtoken) {
    try {
      String tableName = "ADSAuthTokens";
      DataObject table = null;
      Row row = null;
      if(authtoken.getId() == null) {
        // Loads the table with a null criteria to get a DataObject that the new row can be added
        // to.
        table = CommonUtil.getPersistence().get(tableName, (Criteria) null);
        row = new Row(tableName);
        row.set("AUTH_TOKEN", authtoken.getToken());
        row.set("CREATION_TIME", authtoken.getCreationTime().getTime());
        Long expirationTime = null;
        if(authtoken.getExpirationTime() != null) {
          expirationTime = authtoken.getExpirationTime().getTime();
        }
        row.set("EXPIRATION_TIME", expirationTime);
        row.set("AUTH_TOKEN_STATE", authtoken.getTokenState().getValue());
        row.set("ACCOUNT_ID", authtoken.getAccountId());
        table.addRow(row);
        table = CommonUtil.getPersistence().update(table);
        // The generated AUTH_TOKEN_ID is read back from the DataObject that update returns and set
        // on the object, so the scope rows below can refer to it.
        authtoken.setId((Long)table.getRow(tableName, row).get("AUTH_TOKEN_ID"));

        String scopeTableName = "ADSAuthTokenVsScope";
        DataObject scopeTable = CommonUtil.getPersistence().get(scopeTableName, (Criteria) null);
        // One ADSAuthTokenVsScope row is added per scope, all written in a single update; an empty
        // scope set writes no link rows.
        for(ADSAuthScope scope : authtoken.getScopes()) {
          Row scopeRow = new Row(scopeTableName);
          scopeRow.set("AUTH_TOKEN_ID", authtoken.getId());
          scopeRow.set("SCOPE_ID", scope.getId());
          scopeTable.addRow(scopeRow);
        }
        CommonUtil.getPersistence().update(scopeTable);
      }
      else {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_ID"), authtoken.getId(), 0);
        table = CommonUtil.getPersistence().get(tableName, criteria);
        // Assumes a row exists for this ID; if none does, the resulting exception is caught and
        // logged below.
        row =  table.getFirstRow(tableName);
        row.set("AUTH_TOKEN_STATE", authtoken.getTokenState().getValue());
        row.set("ACCOUNT_ID", authtoken.getAccountId());
        table.updateRow(row);
        table = CommonUtil.getPersistence().update(table);
      }
    }
    catch (Exception ex) {
      logger.log(Level.INFO, "Unable to write authtoken details to database. ", ex);
    }
  }

  /**
   * Lists tokens, optionally filtered by the numeric "tokenState" in tokenParams. On any error it
   * returns the tokens collected so far, which may be none.
   */
  public static List<ADSAuthToken> getAuthTokens(JSONObject tokenParams) {
    List<ADSAuthToken> tokens = new ArrayList<ADSAuthToken>();
    try {
      TokenState tokenState = null;
      if(tokenParams.has("tokenState")) {
        tokenState = TokenState.getInstance(tokenParams.getInt("tokenState"));
      }

      String tableName = "ADSAuthTokens";
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
      selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
      Criteria criteria = getCriteria(tokenState);
      ADSAuthTokenInterface adsAuthTokenInterface = ADSAuthTokenHandler.getADSAuthTokenInterface();
      // When an interface is present and does not allow showing all tokens, the list is limited to
      // the current account's ID, combined with AND with any state filter.
      if(adsAuthTokenInterface != null && !ADSAuthTokenHandler.getADSAuthTokenInterface().canShowAllToken()) {
        Criteria tokenBehaviorCriteria = new Criteria(Column.getColumn(tableName, "ACCOUNT_ID"), ADSAuthTokenHandler.getADSAuthTokenInterface().getAccountID(), 0);
        criteria = criteria != null ? criteria.and(tokenBehaviorCriteria) : tokenBehaviorCriteria;
      }
      selectQuery.setCriteria(criteria);
      DataObject table = CommonUtil.getPersistence().get(selectQuery);
      if(!table.isEmpty()) {
        Iterator itr = table.getRows(tableName);
        while(itr.hasNext()) {
          Row row = (Row)itr.next();
          // Each row is reloaded through getInstance, one read per token, which fills in scopes
          // and last access time and applies the expiry update.
          tokens.add(getInstance((String)row.get("AUTH_TOKEN")));
        }
      }
    }
    catch(Exception ex) {
      logger.log(Level.INFO, " ", ex);
    }
    return tokens;
  }

  //Update the criteria, while adding a new filter type
  public static Criteria getCriteria(TokenState tokenState) {
    if(tokenState == null)
    {
      return null;
    }
    String tableName = "ADSAuthTokens";
    Criteria criteria = null;
    if(tokenState.equals(TokenState.ACTIVE))
    {
      criteria = new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), TokenState.ACTIVE.getValue(), 0);
    }
    else if(tokenState.equals(TokenState.EXPIRED))
    {
      criteria = new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), TokenState.EXPIRED.getValue(), 0);
      criteria = criteria.or(new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), TokenState.REVOKED_AND_EXPIRED.getValue(), 0));
    }
    else if(tokenState.equals(TokenState.REVOKED))
    {
      criteria = new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), TokenState.REVOKED.getValue(), 0);
      criteria = criteria.or(new Criteria(Column.getColumn(tableName, "AUTH_TOKEN_STATE"), TokenState.REVOKED_AND_EXPIRED.getValue(), 0));
    }

    return criteria;
  }

  /**
   * Returns a token's audit entries as JSON with access time, IP, user agent and API URL, sorted
   * by ACCESSED_TIME. Each entry also gets accessedDate and accessedTime strings built from the
   * DATE_TIME_FORMAT in auditParams.
   */
  public static org.json.JSONArray getAudits(JSONObject auditParams, Long authtokenId) {

    JSONArray auditDetails = new JSONArray();
    try {
      String tableName = "ADSAuthTokenAudit";
      List<String> tableList = new ArrayList<String>();
      tableList.add("ADSAuthTokenAudit");
      tableList.add("ADSProductAPIs");
      Criteria criteria = new Criteria(Column.getColumn("ADSAuthTokenAudit", "AUTH_TOKEN_ID"), authtokenId, 0);
      if(auditParams.has("filter")) {
        // The filter dates arrive as "dd/MM/yyyy hh:mm a" in the caller's TIME_ZONE and are turned
        // into epoch milliseconds that bound ACCESSED_TIME from both ends.
        Long fromDate = convertToDefaultTimeZone(auditParams.getString("TIME_ZONE"), auditParams.getJSONObject("filter").getString("fromDate")).getTime();
        Long toDate = convertToDefaultTimeZone(auditParams.getString("TIME_ZONE"), auditParams.getJSONObject("filter").getString("toDate")).getTime();
        criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokenAudit", "ACCESSED_TIME"), fromDate, 4));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokenAudit", "ACCESSED_TIME"), toDate, 6));
      }
      DataObject table = CommonUtil.getPersistence().get(tableList, criteria);
      if(!table.isEmpty()) {
        Iterator itr = table.getRows("ADSAuthTokenAudit");
        while(itr.hasNext()) {
          JSONObject auditDetail = new JSONObject();
          Row row = (Row)itr.next();
          auditDetail.put("ACCESSED_TIME", row.get("ACCESSED_TIME"));
          auditDetail.put("ipAddress", row.get("IP_ADDRESS"));
          auditDetail.put("userAgent", row.get("USER_AGENT"));
          // Joining ADSProductAPIs lets each audit row be matched to the API row for its API_ID,
          // which gives the URL.
          Row apiRow = table.getRow("ADSProductAPIs", row);
          auditDetail.put("apiUrl", apiRow.get("API_URL"));
          auditDetails.put(auditDetail);
        }
      }
      // The sort happens before formatting, while ACCESSED_TIME is still a raw millisecond value.
      JSONUtil.sortJSONArray(auditDetails, "ACCESSED_TIME");
      for(int i=0; i<auditDetails.length(); i++) {
        JSONObject auditDetail = auditDetails.getJSONObject(i);

        Date accessedDateTime = new Date(auditDetail.getLong("ACCESSED_TIME"));
        String dateTimeFormat = auditParams.getString("DATE_TIME_FORMAT");
        // Splits the combined format at the space before the hour pattern; for example,
        // "dd/MM/yyyy hh:mm a z" gives the date part "dd/MM/yyyy" and the time part "hh:mm a z".
        int pos = (dateTimeFormat.contains(" hh")) ? dateTimeFormat.indexOf(" hh") : dateTimeFormat.indexOf(" HH");
        String dateOnly = dateTimeFormat.substring(0, pos);
        String timeOnly = dateTimeFormat.substring(pos + 1);
        Calendar cal = Calendar.getInstance();
        cal.setTime(accessedDateTime);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateOnly);
        // Removes every "z" time-zone letter, so "hh:mm a z" becomes "hh:mm a " before formatting.
        SimpleDateFormat timeFormatter = new SimpleDateFormat(timeOnly.replace("z", ""));
        auditDetail.put("accessedDate", dateFormatter.format(cal.getTime()));
        auditDetail.put("accessedTime", timeFormatter.format(cal.getTime()));
        auditDetails.put(i, auditDetail);
      }
    }
    catch(Exception ex) {
      logger.log(Level.INFO, " ", ex);
    }
    return auditDetails;
  }

  /**
   * Reads a "dd/MM/yyyy hh:mm a" string as wall time in the given zone and returns the matching
   * Date. It returns null after logging if parsing fails.
   */
  private static Date convertToDefaultTimeZone(String fromTimeZone, String dateString) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
      sdf.setTimeZone(TimeZone.getTimeZone(fromTimeZone));
      return sdf.parse(dateString);
    }
    catch(Exception ex) {
      logger.log(Level.INFO, "Unable to convert to default timezone. ", ex);
    }
    return null;
  }

  /**
   * Adds one audit row per call, with the current time, client address, User-Agent header and API
   * ID. A failure is logged, and no row is written.
   */
  public static void updateAudits(HttpServletRequest request, Long authtokenId) {
    long accessedTime = System.currentTimeMillis();
    String ipAddress = request.getRemoteAddr();
    String userAgent = request.getHeader("User-Agent");

    String tableName = "ADSAuthTokenAudit";
    try {
      // Expects an API_ID attribute on the request; if it is missing, unboxing the null value
      // throws and the audit is skipped.
      long apiId = (long)request.getAttribute("API_ID");
      DataObject table = CommonUtil.getPersistence().get(tableName, (Criteria) null);
      Row row = new Row(tableName);
      row.set("ACCESSED_TIME", accessedTime);
      row.set("IP_ADDRESS", ipAddress);
      row.set("USER_AGENT", userAgent);
      row.set("API_ID", apiId);
      row.set("AUTH_TOKEN_ID", authtokenId);
      table.addRow(row);
      CommonUtil.getPersistence().update(table);
    }
    catch(Exception ex) {
      logger.log(Level.INFO, "Unable to update authtoken audit details in database. ", ex);
    }
  }

  /**
   * Builds the token listing across products that have the API_EXPOSE feature. For this product,
   * token details come from getTokens; for each other product, only the totalRecords count is
   * fetched over REST. The result holds pagination, the sorted current page of tokens, and the
   * display and tag names of the products still listed.
   */
  public static JSONObject getAllTokens(JSONObject tokenParams) {
    
    JSONObject tokenWithPagination = new JSONObject();
    List<Long> productIDs =  new ArrayList<>();
    // The keys of the API_EXPOSE feature JSON are product IDs in string form.
    JSONObject featureDetails = FeatureUtil.getFeatures("API_EXPOSE");
    Iterator iterator = featureDetails.keys();
    while(iterator.hasNext())
    {
      productIDs.add(Long.valueOf((String) iterator.next()));
    }

    try {

      long totalRecords = 0;

      JSONArray tokens = new JSONArray();
      Iterator<Long> itr = productIDs.iterator();
      while(itr.hasNext()) {
        Long productID = itr.next();

        String tagName = CommonUtil.getProductTagName(productID);
        // With a filter, the tag and product come from the filter instead of the loop, and the
        // loop stops after this first pass.
        if(tokenParams.has("filter")) {
        	tagName = tokenParams.getJSONObject("filter").getString("tagName");
          productID = CommonUtil.getProductIdByTagName(tagName);
        }
        // The local product is recognized by comparing tag names and is served from the database
        // directly.
        if(tagName.equals(CommonUtil.getProductTagName())) {
          JSONObject token = getTokens(tokenParams);
          if(token.has("tokenDetails")) {
            JSONArray tokenDetails = token.getJSONArray("tokenDetails");
            for(int i = 0; i < tokenDetails.length(); i++)
            {
              tokens.put(tokenDetails.getJSONObject(i));
            }
          }
          JSONObject paginationDetails = token.getJSONObject("paginationDetails");
          totalRecords = totalRecords + paginationDetails.getLong("totalRecords");
        }
        else {
          try {
            Properties params = new Properties();
            params.put("tokenDetails", tokenParams);
            RestAPI api = new RestAPI();
            // Calls the other product's GET_API_AUTH_TOKEN API with the same parameters and adds
            // its totalRecords count to the total.
            api.execute(productID, "GET_API_AUTH_TOKEN", params);
            JSONObject token = api.getResponseJSON();
            JSONObject paginationDetails = token.getJSONObject("paginationDetails");
            totalRecords = totalRecords + paginationDetails.getLong("totalRecords");

          }
          catch(Exception ex) {
            logger.log(Level.INFO, "Unable to make connection to integrated product. ");
            // A product that cannot be reached is removed from productIDs, so it is left out of
            // productDetails below.
            itr.remove();
          }
        }
        // Runs on every pass with the tokens collected so far; updateMETrack counts only entries
        // whose tagName matches the product.
        updateMETrack(productID, tokens);
        if(tokenParams.has("filter"))
        {
          break;
        }
      }
      JSONObject pagination = new JSONObject();
      CommonUtil.getPaginationDetails(totalRecords, tokenParams.getInt("currentPage"), tokenParams.getInt("pageLimit"), pagination);
      tokenWithPagination.put("paginationDetails", pagination);
      // Sorting and slicing happen only when the pagination helper reports a positive startIndex;
      // otherwise the full unsorted list is returned.
      if(pagination.getInt("startIndex") > 0) {
        tokens = JSONUtil.sortJSONArray(tokens, tokenParams.getJSONObject("sortBy").getString("columnName"), tokenParams.getJSONObject("sortBy").getBoolean("isAscending"));
        JSONArray paginatedTokens = new JSONArray();
        // startIndex is 1-based and endIndex is inclusive, so startIndex 11 and endIndex 20 copy
        // indices 10 to 19, stopping early if the list is shorter.
        for(int i = pagination.getInt("startIndex") - 1; i < tokens.length() && i < pagination.getInt("endIndex"); i++) {
          paginatedTokens.put(tokens.getJSONObject(i));
        }
        tokens = paginatedTokens;
      }
      tokenWithPagination.put("tokens", tokens);
      JSONArray integratedProducts = new JSONArray();
      for (Long id: productIDs)
      {
        JSONObject productDetail = new JSONObject();
        productDetail.put("displayName", CommonUtil.getProductDisplayName(id));
        productDetail.put("tagName", CommonUtil.getProductTagName(id));
          integratedProducts.put(productDetail);
      }
      tokenWithPagination.put("productDetails", integratedProducts);
      

    }
    catch(Exception ex) {
      logger.log(Level.INFO, " ", ex);
    }
    return tokenWithPagination;
  }

  /**
   * Turns this product's tokens into JSON rows for display and sorting, with a pagination block. A
   * token that fails to convert is logged and left out.
   */
  public static JSONObject getTokens(JSONObject tokenParams) {

    JSONObject tokenWithPagination = new JSONObject();
    JSONArray tokenDetails = new JSONArray();
    List<ADSAuthToken> authtokens = getAuthTokens(tokenParams);
    for(ADSAuthToken authtoken : authtokens) {

      try {

        JSONObject tokenDetail = new JSONObject();
        tokenDetail.put("authtokenId", authtoken.getId());
        tokenDetail.put("scrambledToken", authtoken.getScrambledToken());
        tokenDetail.put("scopes", ADSAuthScopeHandler.getSortedAuthScopes(authtoken.getScopes()));
        tokenDetail.put("tagName", CommonUtil.getProductTagName());
        tokenDetail.put("componentName", CommonUtil.getProductDisplayName());
        // Adds the configured time settings to each row before the dates are formatted.
        tokenDetail = JSONUtil.appendJSON(tokenDetail, TimeUtil.getConfiguredSettings());
        String createdOn = TimeUtil.convertToTimeZone(new Date(authtoken.getCreationTime().getTime()));
        tokenDetail.put("createdOn", createdOn);
        String expiresOn = (authtoken.getExpirationTime() != null) ? TimeUtil.convertToTimeZone(new Date(authtoken.getExpirationTime().getTime())) : NEVER_EXPIRES;
        tokenDetail.put("expiresOn", expiresOn);
        boolean hasAudit = authtoken.getLastAccessedTime() != null;
        tokenDetail.put("hasAudit", hasAudit);
        String lastAccessedTime = hasAudit ? TimeUtil.convertToTimeZone(new Date(authtoken.getLastAccessedTime().getTime())) : NEVER_ACCESSED;
        tokenDetail.put("lastAccessedTime", lastAccessedTime);
        // For tokens with audits, the audit date picker defaults to the whole day of the last
        // access, and the earliest selectable date is the creation time.
        if(hasAudit) {
          SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
          Date configuredDateTime = new Date(authtoken.getLastAccessedTime().getTime());
          tokenDetail.put("auditFromDate", sdf.format(TimeUtil.atStartOfDay(configuredDateTime)));
          tokenDetail.put("auditToDate", sdf.format(TimeUtil.atEndOfDay(configuredDateTime)));
          tokenDetail.put("auditMinDate", sdf.format(new Date(authtoken.getCreationTime().getTime())));
        }
        tokenDetail.put("isRevoked", authtoken.getTokenState().isRevoked());
        tokenDetail.put("isExpired", authtoken.getTokenState().isExpired());
        tokenDetail.put("CREATION_TIME", authtoken.getCreationTime().getTime());
        // Sort keys use sentinels: Long.MAX_VALUE for never expires and Long.MIN_VALUE for never
        // accessed. Sorting by EXPIRATION_TIME or LAST_ACCESSED_TIME in ascending order therefore
        // puts these tokens last and first.
        tokenDetail.put("EXPIRATION_TIME", authtoken.getExpirationTime() != null ? authtoken.getExpirationTime().getTime() : Long.MAX_VALUE);
        tokenDetail.put("LAST_ACCESSED_TIME", authtoken.getLastAccessedTime() != null ? authtoken.getLastAccessedTime().getTime() : Long.MIN_VALUE);
        tokenDetails.put(tokenDetail);
        // tokenDetails is only added once at least one token converts, which is why getAllTokens
        // checks for the key.
        tokenWithPagination.put("tokenDetails", tokenDetails);
      }
      catch(Exception ex) {
        logger.log(Level.INFO, " ", ex);
      }
    }
    try {
      TokenState tokenState = null;
      if(tokenParams.has("tokenState")) {
        tokenState = TokenState.getInstance(tokenParams.getInt("tokenState"));
      }
      JSONObject pagination = new JSONObject();
      // When all tokens may be shown, the total is a database count with the same state filter;
      // otherwise it is the size of the account-limited list.
      long totalRecords = getADSAuthTokenInterface().canShowAllToken() ? DBUtil.getCount("ADSAuthTokens", getCriteria(tokenState)).longValue() : authtokens.size();
      CommonUtil.getPaginationDetails(totalRecords, tokenParams.getInt("currentPage"), tokenParams.getInt("pageLimit"), pagination);
      tokenWithPagination.put("paginationDetails", pagination);
    }
    catch(Exception ex) {
      logger.log(Level.INFO, " ", ex);
    }
    return tokenWithPagination;
  }

  /**
   * Creates and stores a token from a "scopes" JSON array and an "expires" value that is either
   * NEVER_EXPIRES or a "dd/MM/yyyy" date, and returns the token string. The account comes from the
   * interface.
   */
  public static String generateToken(JSONObject tokenDetails) throws Exception {
    JSONArray scopeList = tokenDetails.getJSONArray("scopes");
    Set<ADSAuthScope> scopes = ADSAuthScopeHandler.getScopes(scopeList);
    Timestamp expirationTime = null;
    if(!tokenDetails.getString("expires").equals(NEVER_EXPIRES)) {
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(sdf.parse(tokenDetails.getString("expires")));
      // The parsed date is at midnight AM, so setting the hour to 23 with minute and second at 59
      // gives 23:59:59 on that day in the JVM's default time zone, keeping the token valid through
      // the chosen date.
      calendar.set(Calendar.HOUR, 23);
      calendar.set(Calendar.MINUTE, 59);
      calendar.set(Calendar.SECOND, 59);
      expirationTime = new Timestamp(calendar.getTimeInMillis());
    }
    Long accountId = getADSAuthTokenInterface().getAccountID();
    ADSAuthToken authtoken = new ADSAuthToken(scopes, expirationTime, accountId);
    // A new ADSAuthToken has no ID, so write inserts it along with its scope links.
    ADSAuthTokenHandler.setInstance(authtoken);
    return authtoken.getToken();
  }
  
  /**
   * Counts the listed tokens that belong to one product and, if any exist, makes sure API_EXPOSE
   * is enabled for it and records the active, expired, revoked and total counts in the feature
   * audit. Errors are logged only.
   */
  public static void updateMETrack (long productId, JSONArray tokens)
  {
    try
    {
      String tagName = CommonUtil.getProductTagName(Long.valueOf(productId));
      int expiredTokens = 0;
      int revokedTokens = 0;
      int totalTokens = 0;

      for(int i=0; i<tokens.length(); i++) {
        JSONObject eachToken = tokens.getJSONObject(i);
        if(eachToken.getString("tagName").equalsIgnoreCase(tagName)) {
          totalTokens++;
          // A token flagged both expired and revoked matches neither branch, so it is counted only
          // in the total.
          if(eachToken.getBoolean("isExpired") && !eachToken.getBoolean("isRevoked")) {
            expiredTokens++;
          }
          else if(!eachToken.getBoolean("isExpired") && eachToken.getBoolean("isRevoked")) {
            revokedTokens++;
          }
        }
      }

      // A product with no tokens in the list records nothing and keeps its feature status.
      if(totalTokens <= 0)
      {
        return;
      }
      if(!FeatureUtil.getProductFeatureStatus(Long.valueOf(productId), "API_EXPOSE"))
      {
        FeatureUtil.setProductFeatureStatus("API_EXPOSE", true, null, Long.valueOf(productId));
      }
      JSONObject meTrackDetails = FeatureUtil.getFeatureAudit(Long.valueOf(productId), "API_EXPOSE");
      // For example, 5 tokens with 1 expired only and 1 revoked only give 5 - 1 - 1 = 3 active.
      int activeTokens = totalTokens - expiredTokens - revokedTokens;
      // The stored counts are overwritten only when a count has grown beyond the recorded value or
      // no active count has been recorded yet, so a count that drops alone does not update the
      // audit.
      if((meTrackDetails.has("active") && meTrackDetails.getInt("active") < activeTokens)  
          || (meTrackDetails.has("expired") && meTrackDetails.getInt("expired") < expiredTokens)
          || (meTrackDetails.has("revoked") && meTrackDetails.getInt("revoked") < revokedTokens)
          || (meTrackDetails.isNull("active"))
          )
      {
        meTrackDetails.put("active", activeTokens)
        .put("expired", expiredTokens)
        .put("revoked", revokedTokens)
        .put("total", totalTokens);
        FeatureUtil.addFeatureAudit(Long.valueOf(productId), "API_EXPOSE", meTrackDetails);
      }
    }

    catch (Exception ex)
    {
      logger.log(Level.INFO, "Unable to update API Settings METrack details. ", ex);
    }
  }
}
