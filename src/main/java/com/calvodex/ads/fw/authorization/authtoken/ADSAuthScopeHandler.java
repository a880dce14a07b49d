/*
 * Loads authorization scopes from the persistence layer and answers scope queries for tokens and
 * roles. Single scopes are read by id or name through read(). It joins each scope to its mapped
 * product APIs, filtered on whether those APIs are exposed, and adds mapped roles when the shared
 * token interface reports that scopes are restricted. Listing starts at getScopes(JSONObject),
 * which builds the pagination object; getAllScopes then chooses between the token interface's
 * allowed scope ids and a database scan, filters by name and description, and slices one page.
 * Other helpers collect scope ids for role names, collect mapped API ids for roles or a product,
 * and route scope requests to another integrated product over its REST API. The token interface is
 * loaded when the class initializes, can be replaced through its setter, and is called by read()
 * and getAllScopes.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class ADSAuthScopeHandler {

    /**
     * Shared by every static method here; it decides whether scopes are restricted and which scope
     * ids are allowed. It stays null if the lookup in the static block fails.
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
        ADSAuthScopeHandler.adsAuthTokenInterface = adsAuthTokenInterface;
    }

    public static ADSAuthScope getInstance(Long id) {
        return getInstance(id, true);
    }

    /**
     * Always returns a scope object. If reading throws, the exception is logged and the object
     * keeps the given id plus whatever read() had already set on it.
     */
    public static ADSAuthScope getInstance(Long id, boolean isAPIExposed) {
        ADSAuthScope scope = new ADSAuthScope();
        try {
            scope.setId(id);
            scope = read(scope, isAPIExposed);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return scope;
    }

    /**
     * Works like the id lookup but is keyed by name and always limited to exposed APIs; a name
     * with no matching row returns an object that carries only that name.
     */
    public static ADSAuthScope getInstance(String name) {
        ADSAuthScope scope = new ADSAuthScope();
        try {
            scope.setName(name);
            scope = read(scope, true);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return scope;
    }

    /**
     * The id wins over the name when both are set. The three tables are read together, so the
     * scope row comes back only through an API whose IS_API_EXPOSED flag matches: true when
     * isApiExposed is set, anything else when it is false.
     */
    private static ADSAuthScope read(ADSAuthScope scope, boolean isApiExposed) throws DataAccessException {
        Criteria criteria = null;
        if (scope.getId() != null) {
            criteria = new Criteria(Column.getColumn("ADSAuthScopes", "SCOPE_ID"), scope.getId(), QueryConstants.EQUAL);
        } else if (scope.getName() != null) {
            criteria = new Criteria(Column.getColumn("ADSAuthScopes", "SCOPE_NAME"), scope.getName(), QueryConstants.EQUAL);
        }

        criteria = criteria.and(new Criteria(Column.getColumn("ADSProductAPIs", "IS_API_EXPOSED"), true, (isApiExposed ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL)));

        List<String> tableList = new ArrayList<>();
        tableList.add("ADSAuthScopes");
        tableList.add("ADSAuthScopeVsAPI");
        tableList.add("ADSProductAPIs");

        DataObject table = CommonUtil.getPersistence().get(tableList, criteria);
        if (!table.isEmpty()) {
            Row row = table.getFirstRow("ADSAuthScopes");
            scope.setId((Long) row.get("SCOPE_ID"));
            scope.setName((String) row.get("SCOPE_NAME"));

            // The stored description is used as a resource bundle key; if the lookup throws, the
            // raw stored value is kept as the description.
            String description = (String) row.get("DESCRIPTION");
            try {
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                description = rb.getString(description);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Unable to get value for scope description ", ex);
            }
            scope.setDescription(description);

            Set<Long> apiList = new HashSet<>();
            // Walks only the API mapping rows linked to this scope row; the set drops repeated
            // ids.
            Iterator itr = table.getRows("ADSAuthScopeVsAPI", row);
            while (itr.hasNext()) {
                Row apiRow = (Row) itr.next();
                apiList.add((Long) apiRow.get("API_ID"));
            }
            scope.setMappedAPIs(apiList);

            // Role mappings come from a separate query and only when scopes are restricted; with
            // no mapping rows, the scope's role set is never assigned.
            if (adsAuthTokenInterface.isScopesRestricted()) {
                Set<Long> roleList = new HashSet<>();
                DataObject roleTable = CommonUtil.getPersistence().get("ADSAuthScopeVsRole", new Criteria(Column.getColumn("ADSAuthScopeVsRole", "SCOPE_ID"), String.valueOf(scope.getId()), QueryConstants.EQUAL));
                if (!roleTable.isEmpty()) {
                    Iterator roleItr = roleTable.getRows("ADSAuthScopeVsRole");
                    while (roleItr.hasNext()) {
                        Row apiRow = (Row) roleItr.next();
                        roleList.add((Long) apiRow.get("ROLE_ID"));
                    }
                    scope.setMappedRoles(roleList);
                }
            }
        }

        return scope;
    }

    /**
     * Resolves each array entry as a scope name through getInstance(String), so an entry that
     * fails to load still adds a partly filled scope object.
     */
    public static Set<ADSAuthScope> getScopes(JSONArray scopeList) throws JSONException {
        Set<ADSAuthScope> list = new HashSet<>();
        for (int i = 0; i < scopeList.length(); i++) {
            list.add(getInstance(scopeList.optString(i, null)));
        }
        return list;
    }

    /**
     * When scopes are restricted, only the token interface's allowed ids are listed; otherwise
     * every scope in the table is considered.
     */
    public static List<ADSAuthScope> getAllScopes(JSONObject searchQuery, JSONObject pagination) {
        if (adsAuthTokenInterface.isScopesRestricted()) {
            return getAllowedScopes(searchQuery, pagination);
        } else {
            return getAllScopesFromDB(searchQuery, pagination);
        }
    }

    private static List<ADSAuthScope> getAllowedScopes(JSONObject searchQuery, JSONObject pagination) {
        List<ADSAuthScope> scopes = new ArrayList<>();
        Set<Long> allowedScopeIDs = adsAuthTokenInterface.getScopeIDs();

        // An empty allowed set does not mean no scopes: it falls back to the full database
        // listing.
        if (allowedScopeIDs.isEmpty()) {
            return getAllScopesFromDB(searchQuery, pagination);
        } else {
            for (Long id : allowedScopeIDs) {
                try {
                    ADSAuthScope scope = getInstance(id);

                    // When both NAME and DESCRIPTION are present, both must match as
                    // case-insensitive substrings; otherwise whichever key is present must match.
                    // A filter object with neither key adds nothing, while a null filter keeps
                    // every loaded scope.
                    if (searchQuery != null) {
                        if (searchQuery.has("NAME") && searchQuery.has("DESCRIPTION")) {
                            if (StringUtils.containsIgnoreCase(scope.getName(), searchQuery.optString("NAME", null))
                                    && StringUtils.containsIgnoreCase(scope.getDescription(), searchQuery.optString("DESCRIPTION", null))) {
                                scopes.add(scope);
                            }
                        } else if (searchQuery.has("NAME") && (StringUtils.containsIgnoreCase(scope.getName(), searchQuery.optString("NAME", null)))) {
                            scopes.add(scope);
                        } else if (searchQuery.has("DESCRIPTION") && (StringUtils.containsIgnoreCase(scope.getDescription(), searchQuery.optString("DESCRIPTION", null)))) {
                            scopes.add(scope);
                        }
                    } else {
                        scopes.add(scope);
                    }
                } catch (Exception ex) {
                    // A scope that fails to load is logged and skipped, and the remaining ids are
                    // still listed.
                    logger.log(Level.INFO, "Unable to find any scope for id : " + id, ex);
                }
            }

            try {
                // Pagination is recomputed on the filtered count, and the result supplies
                // startIndex and endIndex. startIndex is treated as 1-based and endIndex as the
                // exclusive subList bound, so startIndex 11 and endIndex 20 keep positions 10 to
                // 19. The list is sliced only when pageLimit is smaller than its size.
                if (pagination != null) {
                    CommonUtil.getPaginationDetails(scopes.size(), pagination.getInt("currentPage"), pagination.getInt("pageLimit"), pagination);
                    if (pagination.getInt("pageLimit") < scopes.size()) {
                        scopes = scopes.subList((int) pagination.getLong("startIndex") - 1, (int) pagination.getLong("endIndex"));
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, " ", ex);
            }
        }
        return scopes;
    }

    /**
     * Scans the scope table sorted by SCOPE_NAME ascending. A NAME filter runs inside the query
     * with * and ? escaped. DESCRIPTION is matched afterwards in memory, because the text to
     * compare only exists after read() resolves it through the resource bundle.
     */
    private static List<ADSAuthScope> getAllScopesFromDB(JSONObject searchQuery, JSONObject pagination) {
        List<ADSAuthScope> scopes = new ArrayList<>();

        try {
            String tableName = "ADSAuthScopes";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "SCOPE_NAME"), true));

            if (searchQuery != null) {
                Criteria criteria = null;
                if (searchQuery.has("NAME")) {
                    String name = escapeSpecialChars(searchQuery.optString("NAME", null));
                    criteria = new Criteria(Column.getColumn(tableName, "SCOPE_NAME"), name, QueryConstants.CONTAINS, false);
                }
                selectQuery.setCriteria(criteria);
            }

            DataObject table = CommonUtil.getPersistence().get(selectQuery);
            if (!table.isEmpty()) {
                Iterator itr = table.getRows(tableName);
                String description = null;
                if (searchQuery != null && searchQuery.has("DESCRIPTION")) {
                    description = searchQuery.optString("DESCRIPTION", null);
                }

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Each row is reloaded through getInstance(id), which keeps only exposed APIs
                    // as mappings; scopes left without any mapped API are dropped by the check
                    // below.
                    ADSAuthScope scope = getInstance((Long) row.get("SCOPE_ID"));

                    boolean hasDescription = description == null || StringUtils.containsIgnoreCase(scope.getDescription(), description);
                    if (hasDescription && scope.getMappedAPIs() != null && !scope.getMappedAPIs().isEmpty()) {
                        scopes.add(scope);
                    }
                }
            }

            // Uses the same page slicing as the allowed-scope path, applied after the description
            // and API filters so that the page count follows the final list.
            if (pagination != null) {
                CommonUtil.getPaginationDetails(scopes.size(), pagination.getInt("currentPage"), pagination.getInt("pageLimit"), pagination);
                if (pagination.getInt("pageLimit") < scopes.size()) {
                    scopes = scopes.subList((int) pagination.getLong("startIndex") - 1, (int) pagination.getLong("endIndex"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return scopes;
    }

    /**
     * Turns role names into role ids with AuthUtil.getRoleId, then returns the ids of scopes that
     * are mapped to any of those roles and reach at least one exposed API. An empty role list
     * yields an empty set, and failures are logged.
     */
    public static Set<Long> getScopes(List roles) {
        Set<Long> scopeIDs = new HashSet<>();

        try {
            if (!roles.isEmpty()) {
                List<Long> roleIds = new ArrayList<>();
                for (Object roleName : roles) {
                    Long roleId = AuthUtil.getRoleId((String) roleName);
                    roleIds.add(roleId);
                }
                List<String> tableList = Arrays.asList("ADSAuthScopes", "ADSAuthScopeVsRole", "ADSAuthScopeVsAPI", "ADSProductAPIs");
                Criteria criteria = new Criteria(Column.getColumn("ADSAuthScopeVsRole", "ROLE_ID"), roleIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ADSProductAPIs", "IS_API_EXPOSED"), true, QueryConstants.EQUAL));

                DataObject table = CommonUtil.getPersistence().get(tableList, criteria);
                if (!table.isEmpty()) {
                    Iterator itr = table.getRows("ADSAuthScopeVsRole");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        scopeIDs.add((Long) row.get("SCOPE_ID"));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return scopeIDs;
    }

    /**
     * Routes a scope request by the tagName in scopeDetails, using the keys of the API_EXPOSE
     * feature map, parsed as product ids, as the candidates. For the first product whose tag
     * matches, scopes are built locally with getScopes(JSONObject) if it is this product's own
     * tag. Otherwise the request goes to that product as GET_API_SCOPES and its response JSON is
     * returned. No match, or a failed call, leaves an empty JSONObject.
     */
    public static JSONObject getAllScopes(JSONObject scopeDetails) {
        JSONObject scopes = new JSONObject();
        List<Long> productIDs = new ArrayList<>();
        JSONObject featureDetails = FeatureUtil.getFeatures("API_EXPOSE");
        Iterator itr = featureDetails.keys();
        while (itr.hasNext()) {
            productIDs.add(Long.valueOf((String) itr.next()));
        }

        try {
            for (Long productID : productIDs) {
                if (CommonUtil.getProductTagName(productID).equals(scopeDetails.optString("tagName", null))) {
                    if (CommonUtil.getProductTagName().equals(scopeDetails.optString("tagName", null))) {
                        scopes = ADSAuthScopeHandler.getScopes(scopeDetails);
                    } else {
                        try {
                            Properties params = new Properties();
                            params.put("scopeDetails", scopeDetails);

                            RestAPI api = new RestAPI();
                            api.execute(productID, "GET_API_SCOPES", params);
                            scopes = api.getResponseJSON();
                        } catch (ConnectException ex) {
                            logger.log(Level.INFO, "Unable to make connection to integrated product. ");
                        } catch (Exception ex) {
                            logger.log(Level.INFO, " ", ex);
                        }
                    }
                    // The loop stops at the first tag match, so later products with the same tag
                    // are never asked.
                    break;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return scopes;
    }

    /**
     * Expects currentPage and pageLimit in query, plus an optional filter object. Pagination is
     * first computed against the total row count of ADSAuthScopes; the listing methods read
     * currentPage and pageLimit back from that object and recompute it for the filtered count.
     * Each scope's toString() is reparsed as JSON, so that text must parse, or the exception is
     * logged and the scope list is not added.
     */
    public static JSONObject getScopes(JSONObject query) {
        JSONObject scopeDetails = new JSONObject();

        try {
            JSONObject pagination = new JSONObject();
            CommonUtil.getPaginationDetails(DBUtil.getCount("ADSAuthScopes", null), query.getInt("currentPage"), query.getInt("pageLimit"), pagination);

            JSONObject searchQuery = null;
            if (query.has("filter")) {
                searchQuery = query.getJSONObject("filter");
            }
            List<ADSAuthScope> scopes = getAllScopes(searchQuery, pagination);

            JSONArray scopeArray = new JSONArray();
            for (ADSAuthScope scope : scopes) {
                scopeArray.put(new JSONObject(scope.toString()));
            }
            scopeDetails.put("scopes", scopeArray);
            scopeDetails.put("paginationDetails", pagination);

        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return scopeDetails;
    }

    /**
     * Returns only the names, in natural String order, which is case-sensitive: "Write" sorts
     * before "read".
     */
    public static JSONArray getSortedAuthScopes(Set<ADSAuthScope> scopes) {
        ArrayList<String> scopeNames = new ArrayList<String>();
        for (ADSAuthScope scope : scopes) {
            scopeNames.add(scope.getName());
        }
        Collections.sort(scopeNames);
        return new JSONArray(scopeNames);
    }

    /**
     * Prefixes every * and ? with a backslash before the value goes into a CONTAINS criterion; for
     * example, a*b? becomes a\*b\?.
     */
    public static String escapeSpecialChars(String query) {
        return query.replaceAll("\\*", "\\\\*")
                .replaceAll("\\?", "\\\\?");
    }

    /**
     * Returns the ids of APIs mapped through scopes to the given role ids, keeping only APIs whose
     * IS_API_EXPOSED flag is false, unlike the exposed-only filters in the scope lookups.
     */
    public static Set<Long> getMappedAPIs(Set<Long> roles) {
        List<String> tableList = new ArrayList<>();
        tableList.add("ADSAuthScopes");
        tableList.add("ADSAuthScopeVsRole");
        tableList.add("ADSAuthScopeVsAPI");
        tableList.add("ADSProductAPIs");
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthScopeVsRole", "ROLE_ID"), roles.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ADSProductAPIs", "IS_API_EXPOSED"), false, QueryConstants.EQUAL));
        return getMappedAPIs(tableList, criteria);
    }

    /**
     * Same as the role variant, except that scopes are linked to one product id through
     * ADSAuthScopeVsProduct.
     */
    public static Set<Long> getMappedAPIs(Long productId) {
        List<String> tableList = new ArrayList<>();
        tableList.add("ADSAuthScopes");
        tableList.add("ADSAuthScopeVsProduct");
        tableList.add("ADSAuthScopeVsAPI");
        tableList.add("ADSProductAPIs");
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthScopeVsProduct", "PRODUCT_ID"), productId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSProductAPIs", "IS_API_EXPOSED"), false, QueryConstants.EQUAL));
        return getMappedAPIs(tableList, criteria);
    }

    /**
     * Runs the joined query and collects API_ID from the scope-to-API rows; a query failure is
     * logged and an empty set is returned.
     */
    private static Set<Long> getMappedAPIs(List<String> tableList, Criteria criteria) {
        Set<Long> apiIds = new HashSet<>();
        try {
            DataObject table = CommonUtil.getPersistence().get(tableList, criteria);
            if (!table.isEmpty()) {
                Iterator itr = table.getRows("ADSAuthScopeVsAPI");
                while (itr.hasNext()) {
                    Long apiId = (Long) ((Row) itr.next()).get("API_ID");
                    apiIds.add(apiId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to get mapped APIs. ", ex);
        }
        return apiIds;
    }
}
