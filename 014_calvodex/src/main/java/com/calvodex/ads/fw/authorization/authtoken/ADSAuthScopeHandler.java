/*
 * Loads authorization scopes from the ADSAuthScopes table, with their mapped API IDs from
 * ADSAuthScopeVsAPI and, when the injected ADSAuthTokenInterface reports scopes as restricted,
 * their role IDs from ADSAuthScopeVsRole. Every single-scope lookup goes through read, which
 * getInstance wraps so callers get a scope object back. The listing methods call getInstance for
 * each ID and then filter and page the list in memory. The static interface field is shared by
 * every method and must be set before read or getAllScopes run; the class initializer tries to set
 * it. Most public methods log failures and return empty or partly filled results instead of
 * throwing.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSAuthScopeHandler
{
  private static Logger logger = Logger.getLogger("ADSLogger");
  /**
   * read and getAllScopes both call isScopesRestricted on this, so it must be non-null before they
   * run.
   */
  private static ADSAuthTokenInterface adsAuthTokenInterface;
  
  public static void setADSAuthTokenInterface(ADSAuthTokenInterface tokenInterface)
  {
    adsAuthTokenInterface = tokenInterface;
  }
  
  public static ADSAuthTokenInterface getADSAuthTokenInterface()
  {
    return adsAuthTokenInterface;
  }
  
  static
  {
    try
    {
      // Runs once at class load; if the builder throws, the field stays null until
      // setADSAuthTokenInterface is called.
      setADSAuthTokenInterface(ADSObjectBuilder.getInstance().getADSAuthTokenInterfaceImpl());
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, "Unable to get ADSAuthTokenInterfaceImpl class. ", ex);
    }
  }
  
  /**
   * Never returns null: if read throws, the error is logged and the scope comes back holding the
   * given ID plus whatever read had filled in, so callers must cope with a null name or
   * description.
   */
  public static ADSAuthScope getInstance(Long scopeID)
  {
    ADSAuthScope scope = new ADSAuthScope();
    try
    {
      scope.setId(scopeID);
      scope = read(scope);
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, " ", ex);
    }
    return scope;
  }
  
  /**
   * Same as the ID variant but keyed by name; an unknown name leaves the ID null.
   */
  public static ADSAuthScope getInstance(String scopeName)
  {
    ADSAuthScope scope = new ADSAuthScope();
    try
    {
      scope.setName(scopeName);
      scope = read(scope);
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, " ", ex);
    }
    return scope;
  }
  
  /**
   * Fills the passed scope in place and returns it. An ID takes precedence over a name when both
   * are set, and when no row matches, the scope comes back unchanged.
   */
  private static ADSAuthScope read(ADSAuthScope scope)
    throws DataAccessException
  {
    Criteria criteria = null;
    if (scope.getId() != null) {
      criteria = new Criteria(Column.getColumn("ADSAuthScopes", "SCOPE_ID"), scope.getId(), 0);
    } else if (scope.getName() != null) {
      criteria = new Criteria(Column.getColumn("ADSAuthScopes", "SCOPE_NAME"), scope.getName(), 0);
    }
    List<String> tableList = new ArrayList();
    tableList.add("ADSAuthScopes");
    tableList.add("ADSAuthScopeVsAPI");
    
    // One fetch covers both tables, and the API mapping rows are then read through getRows with
    // the scope row as the link.
    DataObject dObj = CommonUtil.getPersistence().get(tableList, criteria);
    if (!dObj.isEmpty())
    {
      Row row = dObj.getFirstRow("ADSAuthScopes");
      scope.setId((Long)row.get("SCOPE_ID"));
      scope.setName((String)row.get("SCOPE_NAME"));
      String desc = (String)row.get("DESCRIPTION");
      try
      {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        // The stored DESCRIPTION is used as a resource-bundle key; if the lookup throws, the raw
        // column value is kept as the description.
        desc = rb.getString(desc);
      }
      catch (Exception ex)
      {
        logger.log(Level.INFO, "Unable to get value for scope description ", ex);
      }
      scope.setDescription(desc);
      Set<Long> apiList = new HashSet();
      Iterator itr = dObj.getRows("ADSAuthScopeVsAPI", row);
      while (itr.hasNext())
      {
        Row apiRow = (Row)itr.next();
        apiList.add((Long)apiRow.get("API_ID"));
      }
      scope.setMappedAPIs(apiList);
      // Role mappings are loaded only in restricted mode. Otherwise, or when no role rows exist,
      // mappedRoles keeps the empty set ADSAuthScope starts with.
      if (adsAuthTokenInterface.isScopesRestricted())
      {
        apiList = new HashSet();
        dObj = CommonUtil.getPersistence().get("ADSAuthScopeVsRole", new Criteria(Column.getColumn("ADSAuthScopeVsRole", "SCOPE_ID"), String.valueOf(scope.getId()), 0));
        if (!dObj.isEmpty())
        {
          itr = dObj.getRows("ADSAuthScopeVsRole");
          while (itr.hasNext())
          {
            Row apiRow = (Row)itr.next();
            apiList.add((Long)apiRow.get("ROLE_ID"));
          }
          scope.setMappedRoles(apiList);
        }
      }
    }
    return scope;
  }
  
  /**
   * Each array element is a scope name, and the HashSet keeps a scope only once when names resolve
   * to the same ID and name.
   */
  public static Set<ADSAuthScope> getScopes(JSONArray scopeJSONArray)
    throws JSONException
  {
    Set<ADSAuthScope> list = new HashSet();
    for (int i = 0; i < scopeJSONArray.length(); i++) {
      list.add(getInstance(scopeJSONArray.getString(i)));
    }
    return list;
  }
  
  /**
   * In restricted mode only the IDs supplied by the interface are listed; otherwise every table
   * scope that has at least one mapped API is listed.
   */
  public static List<ADSAuthScope> getAllScopes(JSONObject searchQuery, JSONObject paginationDetails)
  {
    if (adsAuthTokenInterface.isScopesRestricted()) {
      return getAllowedScopes(searchQuery, paginationDetails);
    }
    return getAllScopesFromDB(searchQuery, paginationDetails);
  }
  
  private static List<ADSAuthScope> getAllowedScopes(JSONObject searchQuery, JSONObject paginationDetails) {
    List<ADSAuthScope> allScopes = new ArrayList();
    Set<Long> allowedScopeIDs = adsAuthTokenInterface.getScopeIDs();
    // An empty allowed set falls back to the full database listing rather than returning nothing.
    if (allowedScopeIDs.isEmpty()) {
      return getAllScopesFromDB(searchQuery, paginationDetails);
    }
    for (Long id : allowedScopeIDs) {
      try
      {
        ADSAuthScope scope = getInstance(id);
        if (searchQuery != null)
        {
          // Filters are case-insensitive substring matches. When both NAME and DESCRIPTION are
          // given, a scope must match both; otherwise only the key present is checked, and a query
          // with neither key adds no scopes.
          if ((searchQuery.has("NAME")) && (searchQuery.has("DESCRIPTION")))
          {
            if ((StringUtils.containsIgnoreCase(scope.getName(), searchQuery.getString("NAME"))) && (StringUtils.containsIgnoreCase(scope.getDescription(), searchQuery.getString("DESCRIPTION")))) {
              allScopes.add(scope);
            }
          }
          else if (searchQuery.has("NAME"))
          {
            if (StringUtils.containsIgnoreCase(scope.getName(), searchQuery.getString("NAME"))) {
              allScopes.add(scope);
            }
          }
          else if ((searchQuery.has("DESCRIPTION")) && (StringUtils.containsIgnoreCase(scope.getDescription(), searchQuery.getString("DESCRIPTION")))) {
            allScopes.add(scope);
          }
        }
        else {
          allScopes.add(scope);
        }
      }
      catch (Exception ex)
      {
        logger.log(Level.INFO, "Unable to find any scope for id : " + id, ex);
      }
    }
    try
    {
      if (paginationDetails != null)
      {
        // getPaginationDetails receives the filtered size, and startIndex and endIndex are read
        // back from paginationDetails afterwards.
        CommonUtil.getPaginationDetails(allScopes.size(), paginationDetails.getInt("currentPage"), paginationDetails.getInt("pageLimit"), paginationDetails);
        // The list is sliced only when it is longer than one page. startIndex is 1-based and
        // endIndex is used as the exclusive bound; for example, startIndex 11 and endIndex 20 give
        // subList(10, 20), the 11th to 20th scopes.
        if (paginationDetails.getInt("pageLimit") < allScopes.size()) {
          allScopes = allScopes.subList((int)paginationDetails.getLong("startIndex") - 1, (int)paginationDetails.getLong("endIndex"));
        }
      }
    }
    catch (Exception e)
    {
      logger.log(Level.INFO, " ", e);
    }
    return allScopes;
  }
  
  private static List<ADSAuthScope> getAllScopesFromDB(JSONObject searchQuery, JSONObject paginationDetails) {
    List<ADSAuthScope> allScopes = new ArrayList();
    try
    {
      String tableName = "ADSAuthScopes";
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
      selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
      // Ordering rows by SCOPE_NAME gives the listing, and so each page, a stable order.
      selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "SCOPE_NAME"), true));
      if (searchQuery != null)
      {
        Criteria criteria = null;
        if (searchQuery.has("NAME"))
        {
          // wildcard characters are escaped so the name is matched literally, ignoring case
          String name = escapeSpecialChars(searchQuery.getString("NAME"));
          criteria = new Criteria(Column.getColumn(tableName, "SCOPE_NAME"), name, 12, false);
        }
        // Without a NAME key the criteria stays null and all rows are fetched. DESCRIPTION is
        // matched later in memory against the description read returns, which is the bundle text
        // rather than the stored column value.
        selectQuery.setCriteria(criteria);
      }
      DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
      if (!dObj.isEmpty())
      {
        Iterator itr = dObj.getRows(tableName);
        String description = null;
        if ((searchQuery != null) && (searchQuery.has("DESCRIPTION"))) {
          description = searchQuery.getString("DESCRIPTION");
        }
        while (itr.hasNext())
        {
          Row row = (Row)itr.next();
          // Each row is re-read through getInstance, which runs its own queries, to get the
          // translated description and the API mappings.
          ADSAuthScope scope = getInstance((Long)row.get("SCOPE_ID"));
          boolean hasDescription = (description == null) || (StringUtils.containsIgnoreCase(scope.getDescription(), description));
          // Scopes with no mapped APIs are left out of the listing.
          if ((hasDescription) && (scope.getMappedAPIs() != null) && (!scope.getMappedAPIs().isEmpty())) {
            allScopes.add(scope);
          }
        }
      }
      if (paginationDetails != null)
      {
        // Without a filter, the indices the caller already put in paginationDetails are used as
        // they are; with a filter, they are recomputed from the filtered count.
        if (searchQuery != null) {
          CommonUtil.getPaginationDetails(allScopes.size(), paginationDetails.getInt("currentPage"), paginationDetails.getInt("pageLimit"), paginationDetails);
        }
        if (paginationDetails.getInt("pageLimit") < allScopes.size()) {
          allScopes = allScopes.subList((int)paginationDetails.getLong("startIndex") - 1, (int)paginationDetails.getLong("endIndex"));
        }
      }
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, " ", ex);
    }
    return allScopes;
  }
  
  /**
   * Each list element must be a role name String. Its role ID is looked up, and the per-role
   * criteria are ORed so that one query returns every matching row. An empty list yields an empty
   * set, and a scope shared by several roles appears once.
   */
  public static Set<Long> getScopes(List roles)
  {
    Set<Long> scopeIDSet = new HashSet();
    try
    {
      String tableName = "ADSAuthScopeVsRole";
      Criteria criteria = null;
      for (Object itr : roles)
      {
        String role = (String)itr;
        Long aRoleID = AuthUtil.getRoleId(role);
        Criteria aCriteria = new Criteria(Column.getColumn(tableName, "ROLE_ID"), aRoleID, 0);
        if (criteria != null) {
          criteria = criteria.or(aCriteria);
        } else {
          criteria = aCriteria;
        }
      }
      DataObject dObj = CommonUtil.getPersistence().get(tableName, criteria);
      if ((!roles.isEmpty()) && (!dObj.isEmpty()))
      {
        Iterator itr = dObj.getRows(tableName);
        while (itr.hasNext())
        {
          Row row = (Row)itr.next();
          scopeIDSet.add((Long)row.get("SCOPE_ID"));
        }
      }
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, " ", ex);
    }
    return scopeIDSet;
  }
  
  public static JSONObject getAllScopes(JSONObject scopeDetails)
  {
    JSONObject allScopes = new JSONObject();
    List<Long> prodIDList = new ArrayList();
    // Product IDs come from the keys of the API_EXPOSE feature map, parsed as Long.
    JSONObject featureListDetails = FeatureUtil.getFeatures("API_EXPOSE");
    Iterator itr = featureListDetails.keys();
    while (itr.hasNext()) {
      prodIDList.add(Long.valueOf((String)itr.next()));
    }
    try
    {
      for (Iterator iterator = prodIDList.iterator(); iterator.hasNext();)
      {
        Long prodID = (Long)iterator.next();
        // The first product whose tag name equals the tagName in scopeDetails is used; if none
        // matches, the result stays an empty JSONObject.
        if (CommonUtil.getProductTagName(prodID).equals(scopeDetails.getString("tagName")))
        {
          // When the tag also equals the no-argument getProductTagName, scopes are built here
          // through getScopes. Otherwise the request, carrying scopeDetails, goes to that product
          // through RestAPI with GET_API_SCOPES, and its response JSON is returned.
          if (CommonUtil.getProductTagName().equals(scopeDetails.getString("tagName")))
          {
            allScopes = getScopes(scopeDetails);
            return allScopes;
          }
          try
          {
            Properties props = new Properties();
            props.put("scopeDetails", scopeDetails);
            RestAPI integratedProdRequest = new RestAPI();
            integratedProdRequest.execute(prodID, "GET_API_SCOPES", props);
            allScopes = integratedProdRequest.getResponseJSON();
          }
          catch (ConnectException ex)
          {
            logger.log(Level.INFO, "Unable to make connection to integrated product. ");
          }
          catch (Exception ex)
          {
            logger.log(Level.INFO, " ", ex);
          }
          // Stops after the first matching product even when its request failed, which leaves the
          // result empty in that case.
          break;
        }
      }
    }
    catch (Exception e)
    {
      logger.log(Level.INFO, " ", e);
    }
    return allScopes;
  }
  
  /**
   * params must carry currentPage and pageLimit and may carry a filter object. Pagination is first
   * computed from the row count of the whole ADSAuthScopes table, and the listing methods may
   * recompute it from the filtered count. The reply holds a scopes array of name and description
   * objects, parsed from ADSAuthScope.toString, plus paginationDetails.
   */
  public static JSONObject getScopes(JSONObject params)
  {
    JSONObject scopeDetails = new JSONObject();
    try
    {
      JSONObject paginationDetails = new JSONObject();
      CommonUtil.getPaginationDetails(DBUtil.getCount("ADSAuthScopes", null), params.getInt("currentPage"), params.getInt("pageLimit"), paginationDetails);
      JSONObject filterQuery = null;
      if (params.has("filter")) {
        filterQuery = params.getJSONObject("filter");
      }
      List<ADSAuthScope> allScopeList = getAllScopes(filterQuery, paginationDetails);
      JSONArray JSONScopeList = new JSONArray();
      for (ADSAuthScope scope : allScopeList) {
        JSONScopeList.put(new JSONObject(scope.toString()));
      }
      scopeDetails.put("scopes", JSONScopeList);
      scopeDetails.put("paginationDetails", paginationDetails);
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, " ", ex);
    }
    return scopeDetails;
  }
  
  /**
   * Returns only the names, in natural String order, so the array does not depend on the set's
   * iteration order.
   */
  public static JSONArray getSortedAuthScopes(Set<ADSAuthScope> scopes)
  {
    ArrayList<String> scopeNames = new ArrayList();
    for (ADSAuthScope scope : scopes) {
      scopeNames.add(scope.getName());
    }
    Collections.sort(scopeNames);
    return new JSONArray(scopeNames);
  }
  
  /**
   * name must be non-null. Each * and ? gets a backslash in front of it, so a*b? becomes a\*b\?.
   */
  public static String escapeSpecialChars(String name)
  {
    return name.replaceAll("\\*", "\\\\*").replaceAll("\\?", "\\\\?");
  }
}
