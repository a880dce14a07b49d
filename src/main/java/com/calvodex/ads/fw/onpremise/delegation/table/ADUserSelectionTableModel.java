/*
 * Serves the same admin-only user selection list from the ADSADUserGeneralDetails table instead of
 * querying the directory for each page. The overridden hooks supply the table, a filter for the
 * requested domain, the sort on SAM_ACCOUNT_NAME and the search filter. finalizeSelectQuery pulls
 * users from AD into the table when asked to refresh or when a plain listing is empty.
 * customizeSearchResults fills blank display names and marks users who already hold an AaaLogin
 * for the domain as isCheckedDisabled.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADUserSelectionTableModel extends ClientTableDBModel {

  private static Logger logger = Logger.getLogger(ADUserSelectionTableModel.class.getName());
  /**
   * Set in getDefaultCriteria and read in customizeSearchResults, so results can only be
   * customized after the criteria for this instance were built.
   */
  private String domainName;

  @Override
  public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
    try {
      // Same gate as in the native model: non-admins, and any failure of the role check, get
      // status 7426 and the table request is skipped.
      if (!TechnicianUtil.isAdmin(requestHandler.getUserID())) {
        responseBuilder.reset();
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        return;
      }
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception occured in ADSUserSelectionTableModel table request", e);
      responseBuilder.reset();
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
      return;
    }
    super.execute(requestHandler, requestJSON, responseBuilder);
  }

  @Override
  public SelectQuery getDefaultSelectQuery() {
    return new SelectQueryImpl(Table.getTable("ADSADUserGeneralDetails"));
  }

  /**
   * Keeps rows of the requested domain, matched either by the ID that ADSDomainHandler returns for
   * its name or by the stored DOMAIN_NAME, and only those with IS_DELETED equal to 0.
   */
  @Override
  protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
    domainName = tableRequestHandler.getString("DOMAIN_NAME");//No I18N
    Criteria criteria = new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domainName), 0);
    criteria = criteria.or(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
    criteria = criteria.and(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "IS_DELETED"), 0, 0));
    return criteria;
  }

  @Override
  protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
    return new SortColumn(Column.getColumn("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME"), true);
  }

  /**
   * The search value is matched against DISPLAY_NAME, and against SAM_ACCOUNT_NAME only for rows
   * whose DISPLAY_NAME is null, which customizeSearchResults shows under their account name.
   */
  @Override
  protected void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
    String searchValue = tableRequestHandler.getSQLSearchActionValue();

    Criteria criteria = DBUtil.orCriteria(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DISPLAY_NAME"), searchValue, 12, false), DBUtil.andCriteria(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME"), searchValue, 12, false), new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DISPLAY_NAME"), null, 0, false)));
    tableDataAdapter.addCriteria(criteria);
  }

  /**
   * A refresh, or a non-search listing whose total count is 0, starts a user_report
   * synchronization through ADSyncHandler; a search that finds nothing does not start one.
   */
  @Override
  public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
    try {
      if (tableRequestHandler.getOptBoolean("IS_REFRESH") || (!tableRequestHandler.getOptBoolean("IS_SEARCH_REQUEST") && tableDataAdapter.getTotalCount() == 0L)) {
        String domainName = tableRequestHandler.getString("DOMAIN_NAME");//No I18N
        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
        Properties domainDetails = new ADSDomainHandler().getDetails(domainName);
        domainDetails.putAll(domainProperties);
        // DOMAIN_ID in the merged properties is replaced by its string form before the properties
        // go to the sync.
        domainDetails.put("DOMAIN_ID", domainDetails.get("DOMAIN_ID").toString());
        ADSyncHandler.synchronizeData(domainDetails, new String[]{"user_report"}, false, true, false, null, 0, null);//No I18N
      }
    } catch (Exception e) {
      // Sync failures are only logged, and the request goes on with whatever the table already
      // holds.
      logger.log(Level.INFO, "Exception occured while fetching users from AD", e);
    }
  }

  /**
   * Same steps as the native model: blank display names take the account name, and rows whose
   * account name has an AaaLogin row in domainName are flagged isCheckedDisabled, found through a
   * lower-cased index.
   */
  @Override
  public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
    try {
      HashMap<String, Integer> userMap = new HashMap<>();
      int position = 0;
      String[] userNames = new String[resultJsonArray.length()];
      for (int i = 0; i < resultJsonArray.length(); i++) {
        JSONObject jsonObject = resultJsonArray.getJSONObject(i);
        String userName = (String) jsonObject.get("ADSADUserGeneralDetails_SAM_ACCOUNT_NAME");
        if(!jsonObject.has("ADSADUserGeneralDetails_DISPLAY_NAME") || jsonObject.getString("ADSADUserGeneralDetails_DISPLAY_NAME").equals("")) {
          jsonObject.put("ADSADUserGeneralDetails_DISPLAY_NAME", userName);
        }
        userNames[position++] = userName;
        userMap.put(userName.toLowerCase(), i);
      }
      Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userNames, 8);
      userCriteria = DBUtil.andCriteria(userCriteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
      DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", userCriteria);
      Iterator iterator = dataObject.getRows("AaaLogin");
      while (iterator.hasNext()) {
        String userName = (String) ((Row) iterator.next()).get("NAME");
        resultJsonArray.getJSONObject(userMap.get(userName.toLowerCase())).put("isCheckedDisabled", true);
      }
    } catch (Exception e) {
      // Errors are only logged; the array is returned with the changes made before the failure.
      logger.log(Level.INFO, "Execption occured in processing ad user table respone", e);
    }
    return resultJsonArray;
  }
}
