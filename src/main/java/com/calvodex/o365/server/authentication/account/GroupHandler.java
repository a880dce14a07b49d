/*
 * Creates technician groups and answers group-membership lookups against the persistence layer.
 * addGroup writes the group row, ranked one past the highest precedence already stored for the
 * same account by getLastPrecedence. It adds one delegated-tenant row per role delegation, then
 * stores domain, template and license delegations through TechnicianUserHandler. It also builds
 * the audit entries as it goes and records them once at the end. getGroupIdsForUser and
 * isUserGroupInherited are read-only lookups keyed by user id.
 */
package com.calvodex.o365.server.authentication.account;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupHandler {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    /**
     * Property value stored under USER_TYPE in AaaUserProperty, which isUserGroupInherited checks
     * for.
     */
    public static final String INHERITED_FROM_GROUP = "INHERITED_FROM_GROUP"; //No I18N

    /**
     * technicianDetails must hold DELEGATION_ROWS, since getJSONArray throws otherwise;
     * DELEGATED_DOMAINS, DELEGATED_TEMPLATES and DELEGATED_LICENSES are optional and are passed on
     * as null when absent. authType is compared case-insensitively with "O365" and "AD".
     */
    public static void addGroup(String groupId, String groupName, Long groupO365Acct, Long groupADAcct, String authType, String description, JSONObject technicianDetails) throws Exception {
        WritableDataObject dataObject = new WritableDataObject();

        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        // AD groups take the domain from AD_DOMAIN_NAME and all others from DOMAIN_NAME; the value
        // only labels the audit entries added at the end.
        String domainName = technicianDetails.optString(authType.equalsIgnoreCase("AD") ? "AD_DOMAIN_NAME" : "DOMAIN_NAME", null);

        Row groupRow = new Row("O365GroupTechnicians");
        groupRow.set("GROUP_ID", groupId);
        groupRow.set("DISPLAY_NAME", groupName);
        // Only the account column matching authType is filled; an authType other than O365 or AD
        // leaves both columns null.
        groupRow.set("O365_ACCOUNT_ID", authType.equalsIgnoreCase("O365") ? groupO365Acct : null);
        groupRow.set("AD_DOMAIN_ID", authType.equalsIgnoreCase("AD") ? groupADAcct : null);
        groupRow.set("AUTH_TYPE", authType);
        groupRow.set("STATUS", "ACTIVE");
        // New groups go to the end of the account's order: if the highest stored precedence is 3
        // the row gets 4, and with no groups (or a failed query) 0 + 1 = 1. Any authType other
        // than O365 is ranked against the AD account id.
        groupRow.set("PRECEDENCE", Long.valueOf(GroupHandler.getLastPrecedence(authType, authType.equalsIgnoreCase("O365") ? groupO365Acct : groupADAcct) + 1));
        groupRow.set("CREATED_TIME", System.currentTimeMillis());
        groupRow.set("UPDATED_TIME", System.currentTimeMillis());
        groupRow.set("CREATED_BY", AuthUtil.getUserCredential().getUserId());
        groupRow.set("DESCRIPTION", description);

        dataObject.addRow(groupRow);
        JSONArray auditParameters = new JSONArray();
        // All virtual tenants are loaded only so that ids can be turned into names in the audit
        // text.
        DataObject dataObjectVT = CommonUtil.getPersistence().get("O365VirtualTenantDetails", (Criteria) null); //for vTenantNames audit
        HashMap<Long,String> vtsIdVsName = new HashMap<>();
        for(Iterator<Row> rows = dataObjectVT.getRows("O365VirtualTenantDetails"); rows.hasNext(); )
        {
            Row row = rows.next();
            vtsIdVsName.put((Long) row.get("VIRTUAL_TENANT_ID"), (String) row.get("VIRTUAL_TENANT_NAME"));
        }
        JSONArray delegatedDomains = technicianDetails.optJSONArray("DELEGATED_DOMAINS");
        HashMap<String,String> tenantVsDomains = new HashMap<>(); //for Domain names delegated audit

        // Builds a map from tenant name to the comma-separated list of its delegated domains,
        // which decides the audit text below.
        if(delegatedDomains != null && !delegatedDomains.isEmpty()){
            for(int i=0; i < delegatedDomains.length(); i++)
            {
                JSONObject jsonObject = delegatedDomains.getJSONObject(i);
                String tenantName = jsonObject.optString("TENANT_NAME", null);
                JSONArray array = jsonObject.getJSONArray("DOMAINS");
                StringBuffer sb = new StringBuffer();
                for(int j=0; j<array.length(); j++){
                    sb.append(array.optString(j, null));
                    sb.append(", ");
                }
                // Drops the trailing separator, so ["a.com","b.com"] becomes "a.com, b.com"; an
                // empty DOMAINS array leaves "", which still counts as a map entry for that
                // tenant.
                if (sb.length() > 0) {
                    sb.delete(sb.length() - 2, sb.length());
                }
                tenantVsDomains.put(tenantName,sb.toString());
            }
        }

        JSONArray delegationRows = technicianDetails.getJSONArray("DELEGATION_ROWS");
        for (int i = 0; i < delegationRows.length(); i++) {
            JSONObject delegationRow = delegationRows.getJSONObject(i);

            String tenantName = delegationRow.getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE");

            // There are three cases per delegation. An explicit vTENANT_DETAIL gives one row with
            // that id and no audit entry. A vTENANT_ID list gives one row per id. With neither,
            // one row is placed on the default virtual tenant.
            if (!delegationRow.has("vTENANT_DETAIL")) {
                if (delegationRow.has("vTENANT_ID")) {
                    JSONArray vtenantIDs = delegationRow.getJSONArray("vTENANT_ID");
                    for (int itr = 0; itr < vtenantIDs.length(); itr++) {
                        Row row = new Row("O365GroupTechnicianDelegatedVTenants");
                        row.set("GROUP_ID", groupRow.get("GROUP_ID"));
                        row.set("ROLE_ID", Long.valueOf(delegationRow.getJSONObject("ROLE_DETAIL").getLong("SERVER_VALUE")));
                        row.set("DELEGATED_TENANT", delegationRow.getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE"));
                        // Ids are read as strings and parsed to Long; a non-numeric id throws
                        // before anything is stored.
                        Long vtenantID =Long.parseLong(vtenantIDs.getString(itr));
                        row.set("VIRTUAL_TENANT_ID", vtenantID);
                        dataObject.addRow(row);
                        //For audit purpose
                        if(tenantVsDomains.get(tenantName) == null) {
                            JSONObject auditParam = new JSONObject();
                            auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                            auditParam.put("PARAMETER_NAME", tenantName);
                            // The virtual tenant's name is itself looked up in the resource bundle
                            // as a key.
                            auditParam.put("PARAMETER_VALUE", delegationRow.getJSONObject("ROLE_DETAIL").getString("CLIENT_VALUE") + " (" + rb.getString("o365.delegation.activity.virtual_tenant") + " - " + rb.getString(vtsIdVsName.get(vtenantIDs.getLong(itr))) + " )");
                            auditParameters.put(auditParam);
                        }
                    }
                } else {
                    Row row = new Row("O365GroupTechnicianDelegatedVTenants");
                    row.set("GROUP_ID", groupRow.get("GROUP_ID"));
                    row.set("ROLE_ID", Long.valueOf(delegationRow.getJSONObject("ROLE_DETAIL").getLong("SERVER_VALUE")));
                    row.set("DELEGATED_TENANT", delegationRow.getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE"));
                    row.set("VIRTUAL_TENANT_ID", VirtualTenantsHandler.getDefaultVTenantId());
                    dataObject.addRow(row);

                    JSONObject auditParam = new JSONObject();
                    auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                    auditParam.put("PARAMETER_NAME", tenantName);
                    // Shows the tenant's domain list when one exists, otherwise the default
                    // virtual tenant name; the map holds entries only from delegatedDomains, so
                    // the map lookup alone decides the case.
                    if(delegatedDomains != null && !delegatedDomains.isEmpty() && tenantVsDomains.get(tenantName) != null){
                        auditParam.put("PARAMETER_VALUE",  delegationRow.getJSONObject("ROLE_DETAIL").getString("CLIENT_VALUE") + " (" + rb.getString("o365.delegation.audit.domains") + " - " + tenantVsDomains.get(tenantName) + " )");
                    }
                    else{
                        auditParam.put("PARAMETER_VALUE", delegationRow.getJSONObject("ROLE_DETAIL").getString("CLIENT_VALUE") + " (" + rb.getString("o365.delegation.activity.virtual_tenant") + " - " + rb.getString("o365.delegation.vtenant.default_name") + ")");
                    }
                    auditParameters.put(auditParam);
                }
            } else {
                Row row = new Row("O365GroupTechnicianDelegatedVTenants");
                row.set("GROUP_ID", groupRow.get("GROUP_ID"));
                row.set("ROLE_ID", Long.valueOf(delegationRow.getJSONObject("ROLE_DETAIL").getLong("SERVER_VALUE")));
                row.set("DELEGATED_TENANT", delegationRow.getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE"));
                row.set("VIRTUAL_TENANT_ID", delegationRow.getJSONObject("vTENANT_DETAIL").getLong("SERVER_VALUE"));
                dataObject.addRow(row);
            }
        }
        // The group and its delegation rows are added in one call; the domain, template and
        // license delegations follow separately, so an exception from them propagates after these
        // rows are already added.
        CommonUtil.getPersistenceLite().add(dataObject);

        WritableDataObject hdtDO = new WritableDataObject();
        // hdtDO collects domain and template rows from the two helpers and is added once after
        // both; licenses go straight to delegateGroupLicenses with groupId instead of through
        // hdtDO.
        TechnicianUserHandler.delegateGroupO365Domains(delegatedDomains, hdtDO, groupId);

        JSONArray delegatedTemplates = technicianDetails.optJSONArray("DELEGATED_TEMPLATES");
        TechnicianUserHandler.delegateGroupMgmtTemplates(delegatedTemplates, hdtDO, groupId);

        JSONObject delegatedLicenseDetails = technicianDetails.optJSONObject("DELEGATED_LICENSES");
        TechnicianUserHandler.delegateGroupLicenses(delegatedLicenseDetails, groupId, false);

        CommonUtil.getPersistenceLite().add(hdtDO);

        // Two audit entries close the list: the group id in lowercase and a readable
        // authentication type, both labelled with domainName.
        JSONObject auditParam = new JSONObject();
        auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.GROUP_ID);
        auditParam.put("PARAMETER_NAME", domainName);
        auditParam.put("PARAMETER_VALUE", groupId.toLowerCase());
        auditParameters.put(auditParam);

        JSONObject auditParamForAuthType = new JSONObject();
        auditParamForAuthType.put("SUB_CATEGORY_ID", HDTAuditHandler.AUTHENTICATION_TYPE);
        auditParamForAuthType.put("PARAMETER_NAME", domainName);
        auditParamForAuthType.put("PARAMETER_VALUE", authType.equalsIgnoreCase("AD") ? "AD Authentication" : "Microsoft365 Authentication");
        auditParameters.put(auditParamForAuthType);

        JSONObject auditObject = new JSONObject();
        auditObject.put("AUDIT_PARAMS", auditParameters);
        auditObject.put("MANAGED_ON", groupName);
        auditObject.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
        auditObject.put("AUDIT_ACTION_ID", HDTAuditHandler.CREATED);
        // One audit record covers the whole creation, filed under TECHNICIAN and CREATED with the
        // group name as its target.
        HDTAuditHandler.updateHDDAudit(auditObject, true);
    }

    /**
     * Returns the highest PRECEDENCE among groups of the given account, or 0 when there are none
     * or the query fails; a failure is only logged.
     */
    public static Long getLastPrecedence(String authType, Long accountId) throws Exception
    {
        Connection connection = null;
        DataSet dataSet = null;
        Long precedence = 0L;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365GroupTechnicians"));
            sq.addSelectColumn(Column.getColumn("O365GroupTechnicians", "PRECEDENCE"));
            // O365 filters on O365_ACCOUNT_ID, and any other authType filters on AD_DOMAIN_ID.
            sq.setCriteria(new Criteria(Column.getColumn("O365GroupTechnicians", authType.equalsIgnoreCase("O365") ? "O365_ACCOUNT_ID" : "AD_DOMAIN_ID"), accountId, QueryConstants.EQUAL));
            // Sorted descending, so the first non-null value read is the maximum; rows with a null
            // precedence are skipped.
            sq.addSortColumn(new SortColumn("O365GroupTechnicians", "PRECEDENCE", false));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while(dataSet.next())
            {
                Long value = dataSet.getAsLong("PRECEDENCE");
                if (value != null) {
                    return value;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        finally {
            // Runs after the early return inside the loop too, so the connection and data set
            // reach safeClose on every path.
            DBUtil.safeClose(connection, dataSet);
        }
        return precedence;
    }

    public static List<String> getGroupIdsForUser(Long userId) {
        // Reads the group ids linked to the user in O365GroupTechnicianVsUsers; a user in several
        // groups yields several ids.
        Criteria criteria = new Criteria(Column.getColumn("O365GroupTechnicianVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
        List<String> inheritedGroupIds = DBUtil.getColumnValuesAsArray("O365GroupTechnicianVsUsers", "GROUP_ID", criteria);
        return inheritedGroupIds;
    }

    public static Boolean isUserGroupInherited(Long userId)
    {
        // A null id returns false without querying.
        if(userId != null) {
            // Matches a property row for this user with USER_TYPE set to INHERITED_FROM_GROUP; any
            // count above zero means the user is inherited from a group.
            Criteria criteria = new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "USER_TYPE", QueryConstants.EQUAL, false)).and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_VALUE"), GroupHandler.INHERITED_FROM_GROUP, QueryConstants.EQUAL, false));
            Long count = DBUtil.getCount("AaaUserProperty", criteria);
            return count > 0;
        }
        else
        {
            return false;
        }
    }
}
