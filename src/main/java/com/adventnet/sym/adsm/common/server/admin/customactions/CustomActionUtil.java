/*
 * Static helpers that read webhook and attribute configuration from the persistence layer and
 * write webhook outcomes back to the audit store. getWebhookDetails assembles a webhook's row with
 * its header and parameter lists in the JSON shape that CustomActionTrigger.getResponse consumes.
 * addResponseToAudit reads the RESPONSE_MSG key that getResponse writes. getLdapAttributesObj
 * fetches attribute metadata once so that getAttributeDetails can look names up in memory.
 * Database and parsing errors are caught, printed and swallowed, so callers get empty or partial
 * results, or null from getLdapAttributesObj, instead of an exception.
 */
package com.adventnet.sym.adsm.common.server.admin.customactions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomActionUtil {
    /**
     * Flattens one directory object into a map of column name to string value. Every column of the
     * base table and its joined child and multi-value tables is covered.
     */
    public static HashMap getObjectDetails(ObjectClass objectClass, String columnName, String objectName, String domainName)
    {
        HashMap props = new HashMap();

        try{
            String tableName = objectClass.getBaseTable();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(null, "*"));

            ArrayList additionalTableList = new ArrayList();
            additionalTableList.addAll(objectClass.getChildTables());
            additionalTableList.addAll(objectClass.getMultiValueTables());

            for(int i = 0; i < additionalTableList.size(); i++) {
                // Each child and multi-value table is joined on OBJECT_GUID. Their columns come
                // back in the same DataObject as the base row.
                sq.addJoin(new Join(tableName, (String)additionalTableList.get(i), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1));
            }

            // Rows are matched on the given column and value, restricted by IS_DELETED compared
            // with 1 and by the domain name.
            Criteria crit = new Criteria(Column.getColumn(tableName, columnName), objectName, 0, false);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1), 0));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
            sq.setCriteria(crit);

            DataObject datobject = CommonUtil.getPersistence().get(sq);

            List tableNames = datobject.getTableNames();

            // Only the first row of each table is read, so extra rows from a multi-value table are
            // ignored. When a column name appears in several tables, the value from the table
            // visited last wins.
            for(int i = 0; i < tableNames.size(); i++)
            {
                String table = (String)tableNames.get(i);
                Row r = datobject.getFirstRow(table);
                List columnNames = r.getColumns();

                for(int count =0; count < columnNames.size(); count++)
                {
                    String colName = (String)columnNames.get(count);
                    Object colValue = r.get(colName);
                    // Null, empty and "-" values are skipped, so such columns are missing from the
                    // map instead of mapping to blanks.
                    if(colValue!=null && !"".equals(colValue.toString()) && !"-".equals(colValue.toString())){
                        props.put(colName,colValue.toString());
                    }
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        // When an exception occurs partway through, the map holds whatever was copied before it.
        return props;
    }

    /**
     * Writes one ADSMAuditObjProps row per webhook under the audit object. The row is named by a
     * localized label plus " for " plus the webhook name.
     */
    public static void addResponseToAudit(Long auditObjId, HashMap<String, String> webhookStatusMap, AdventNetResourceBundle rb)
    {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

            for(Map.Entry<String, String> entry: webhookStatusMap.entrySet()) {
                String webhookName = entry.getKey();
                String attribName = rb.getString("admp.webhook.audit.webhook_status")+" for "+webhookName;
                String attribValue = "";

                String response = webhookStatusMap.get(webhookName);
                // Each map value must be JSON text. A value that fails to parse aborts the loop
                // before the add below, so no rows are stored for any webhook.
                JSONObject responseJSON = new JSONObject(response);
                if(responseJSON.has("RESPONSE_MSG")) {
                    attribValue = responseJSON.getString("RESPONSE_MSG");
                    // Newlines are escaped so that a multi-line response fits in a single property
                    // value.
                    attribValue = EscapeUtil.escapeNewLineChars(attribValue);
                }
                else {
                    // Failure results from getResponse carry no RESPONSE_MSG, so they land here.
                    attribValue = rb.getString("admp.webhook.audit.unable_to_process");
                }

                Row row = new Row("ADSMAuditObjProps");
                row.set("OBJECT_ID", auditObjId);
                row.set("PROP_LDAP_NAME", attribName);
                row.set("PROP_VALUE", attribValue);
                dataObj.addRow(row);
            }
            // All rows are added in a single persistence call after the loop.
            CommonUtil.getPersistence().add(dataObj);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the attribute metadata whose LDAP name, alternate name or column name is in the given
     * list. It is limited to the given table plus the object class's child and multi-value tables.
     * The list must not be null, because it is converted before the try block. Returns null if the
     * query fails.
     */
    public static DataObject getLdapAttributesObj(ArrayList customLdapNameList, String tableName, ObjectClass objectClass)
    {
        String[] customLdapNameArray = (String[])(String[]) customLdapNameList.toArray(new String[customLdapNameList.size()]);
        DataObject dataObj = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "WAAD_ATTRIB_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));

            Criteria crit = null;

            Criteria ldapCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), customLdapNameArray, 8);
            ldapCrit = ldapCrit.or(new Criteria(Column.getColumn("ADSMAttributeDetails", "WAAD_ATTRIB_NAME"), customLdapNameArray, 8));
            ldapCrit = ldapCrit.or(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), customLdapNameArray, 8));

            ArrayList additionalTableList = new ArrayList();
            additionalTableList.addAll(objectClass.getChildTables());
            additionalTableList.addAll(objectClass.getMultiValueTables());
            additionalTableList.add(tableName);
            String[] tableNameArray = (String[])(String[]) additionalTableList.toArray(new String[additionalTableList.size()]);

            Criteria tableCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), tableNameArray, 8);

            crit = ldapCrit.and(tableCrit);

            sq.setCriteria(crit);
            dataObj = CommonUtil.getPersistence().get(sq);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Looks up one attribute in a DataObject from getLdapAttributesObj without another query. It
     * returns the LDAP name, display name and column name, or an empty Properties object if no row
     * matches.
     */
    public static Properties getAttributeDetails(DataObject attribPropObj, String ldapName, Integer objectId) {
        Properties prop = new Properties();
        try {

            Criteria ldapCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, 0);
            ldapCrit = ldapCrit.or(new Criteria(Column.getColumn("ADSMAttributeDetails", "WAAD_ATTRIB_NAME"), ldapName, 0));
            ldapCrit = ldapCrit.or(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), ldapName, 0));

            // These four LDAP names are pinned to a specific column, which picks a single row when
            // a name is matched by more than one metadata row.
            HashMap ldapVsColumn = new HashMap();
            ldapVsColumn.put("distinguishedName", "DISTINGUISHED_NAME");
            ldapVsColumn.put("groupType", "GROUP_TYPE");
            ldapVsColumn.put("mailNickname", "MAIL_ALIAS");
            // With objectId 1, userAccountControl resolves to ACCOUNT_STATUS. Any other id
            // resolves to COMPUTER_STATUS.
            ldapVsColumn.put("userAccountControl", (objectId.equals(Integer.valueOf(1))? "ACCOUNT_STATUS" : "COMPUTER_STATUS"));

            if(ldapVsColumn.containsKey(ldapName)) {
                ldapCrit = ldapCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), (String)ldapVsColumn.get(ldapName), 0));
            }

            Row row = attribPropObj.getRow("ADSMAttributeDetails", ldapCrit);

            if(row != null) {
                // Properties rejects null values, so a null column here throws and leaves the
                // result partly filled.
                prop.put("ATTRIB_LDAP_NAME", (String)row.get("ATTRIB_LDAP_NAME"));
                prop.put("ATTRIB_DISP_NAME", (String)row.get("ATTRIB_DISP_NAME"));
                prop.put("ATTRIB_COLUMN_NAME", (String)row.get("ATTRIB_COLUMN_NAME"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return prop;
    }

    /**
     * Returns every system variable as a name-to-value table. Rows with a null name or value are
     * skipped because Hashtable rejects nulls.
     */
    public static Hashtable getOrgVarDetails()
    {
        Hashtable orgVarDetails = new Hashtable();
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMSystemVariables", (Criteria) null);

            Iterator iterator = dataObj.getRows("ADSMSystemVariables");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String varName = (String)row.get("VAR_NAME");
                String varValue = (String)row.get("VAR_VALUE");

                if(varName != null && varValue != null) {
                    orgVarDetails.put(varName, varValue);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return orgVarDetails;
    }

    /**
     * Builds the full request description for one webhook. When no row matches, the result is an
     * empty JSON object, so callers should check for WEBHOOK_ID or URL before use.
     */
    public static JSONObject getWebhookDetails(Long webhookId)
    {
        JSONObject webhookDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_ID"), webhookId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebHooks", crit);

            if(!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSMWebHooks");
                webhookDetails.put("WEBHOOK_ID", webhookId);
                // org.json drops a key whose value is null, so null columns are absent from the
                // result rather than present as null.
                webhookDetails.put("WEBHOOK_NAME", row.get("WEBHOOK_NAME"));
                webhookDetails.put("DESCRIPTION", row.get("DESCRIPTION"));
                webhookDetails.put("URL", row.get("URL"));
                webhookDetails.put("Method", row.get("Method"));
                webhookDetails.put("MESSAGE_TYPE", row.get("MESSAGE_TYPE"));
                webhookDetails.put("MESSAGE", row.get("MESSAGE"));

                // Headers and parameters come from separate tables keyed by the same WEBHOOK_ID,
                // each row becoming a one-key object that getResponse iterates.
                JSONArray headerDetails = getHeaderDetails(webhookId);
                JSONArray paramsDetails = getParamsDetails(webhookId);

                webhookDetails.put("HEADERS",headerDetails);
                webhookDetails.put("PARAMETERS",paramsDetails);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return webhookDetails;
    }

    public static JSONArray getHeaderDetails(Long webhookId) {
        JSONArray headerDetails = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "WEBHOOK_ID"), webhookId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebHookHeaderDetails", crit);

            Iterator iterator = dataObj.getRows("ADSMWebHookHeaderDetails");
            while (iterator.hasNext()) {
                JSONObject header = new JSONObject();
                Row row = (Row) iterator.next();
                String headerKey = (String)row.get("HEADER_KEY");
                String headerValue = (String)row.get("HEADER_VALUE");

                // A row with a null key or value still adds an empty object. getResponse finds no
                // keys in it, so it is harmlessly skipped.
                if(headerKey != null && headerValue != null) {
                    header.put(headerKey,headerValue);
                }
                headerDetails.put(header);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return headerDetails;
    }

    public static JSONArray getParamsDetails(Long webhookId) {
        JSONArray paramsDetails = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"), webhookId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebhookParamDetails", crit);

            // Parameter rows follow the same one-object-per-row shape as headers. getResponse adds
            // each one as a query parameter after any parameters already written in the URL.
            Iterator iterator = dataObj.getRows("ADSMWebhookParamDetails");       
            while (iterator.hasNext()) {
                JSONObject param = new JSONObject();
                Row row = (Row) iterator.next();
                String paramKey = (String)row.get("PARAM_NAME");
                String paramValue = (String)row.get("PARAM_VALUE");

                if(paramKey != null && paramValue != null) {
                    param.put(paramKey,paramValue);
                }
                paramsDetails.put(param);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return paramsDetails;
    }
}
