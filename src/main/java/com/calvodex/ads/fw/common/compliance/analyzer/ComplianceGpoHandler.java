/*
 * Connects the stored GPO records of a domain with the GPO settings collected through a pluggable
 * adapter. getGPOColumns turns the domain's non-deleted ADSADGPODetails rows into parallel
 * per-column arrays and derives each GUID from the GPO's DN. The request-building, update and
 * analysis methods read GPOs through it, and they rely on index i meaning the same GPO in every
 * array. getGPOSettings builds one request that holds connection details and a per-GUID type entry
 * for each domain, and hands it to the adapter. updateGPOSettings later takes a per-domain result
 * keyed by GUID and rewrites the ADSGPOSettingDetails rows of each GPO whose collection returned
 * ERROR_CODE "0", and gpoRuleAnalyzer reads one stored rule back out per GPO.
 */
package com.calvodex.ads.fw.common.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceGPOAdapter;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.CredentialException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceGpoHandler {

    public static final int GET_ALL_LEGACY_AUDIT = 5;
    public static final int GET_ALL_ADVANCED_AUDIT = 6;

    private static final Logger LOGGER = Logger.getLogger(ComplianceGpoHandler.class.getName());
    /**
     * Looked up once by key through ObjectFactory when the class loads; it stays null if that
     * lookup throws, and getGPOSettings sends its request through it.
     */
    private static final ComplianceGPOAdapter COMPLIANCE_GPO_ADAPTER;

    static {
        ComplianceGPOAdapter complianceGPOAdapter = null;
        try {
            complianceGPOAdapter = (ComplianceGPOAdapter) ObjectFactory.getInstance().getImpl("COMPLIANCE_GPO_IMPL_CLASS");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting compliance Adapter | {0}", e);
        } finally {
            // Assigning in finally gives the final field exactly one value on both the success and
            // the failure path, which a static final field requires.
            COMPLIANCE_GPO_ADAPTER = complianceGPOAdapter;
        }
    }


    /**
     * Returns a map of GUID to RULE_VALUE for the named rule, with one lookup per GPO of the
     * domain; the GUID, UNIQUE_ID and GPO_FLAGS arrays are parallel, so index i names the same GPO
     * in each.
     */
    public static JSONObject gpoRuleAnalyzer(String ruleName, String domain) {
        JSONObject ruleAnalyzer = new JSONObject();
        JSONObject gpoColumns = getGPOColumns(ADSDomainHandler.getDomainId(domain), new String[]{"GUID", "UNIQUE_ID", "GPO_FLAGS"});

        JSONArray guidArray = gpoColumns.getJSONArray("GUID");
        JSONArray uniqueID = gpoColumns.getJSONArray("UNIQUE_ID");

        JSONArray gpoFlags = gpoColumns.getJSONArray("GPO_FLAGS");

        // Matches the rule name with an equality match; each GPO is then narrowed by its
        // UNIQUE_ID with an equality match.
        Criteria ruleNameCriteria = new Criteria(Column.getColumn("ADSGPOSettingDetails", "RULE_NAME"), ruleName, 0);

        for (int i = 0; i < uniqueID.length(); i++) {
            Criteria ruleNameCriteria2 = new Criteria(Column.getColumn("ADSGPOSettingDetails", "UNIQUE_ID"),
                    Long.valueOf(uniqueID.getLong(i)), 0).and(ruleNameCriteria);

            JSONObject rule = JSONUtil.getTableFirstRowASJSON("ADSGPOSettingDetails", ruleNameCriteria2);

            // GPO_FLAGS arrives as a string from optString, so it is compared to "2" and "3"; GPOs
            // with those flags are left out even though their row was already queried.
            if (!gpoFlags.get(i).equals("2") && !gpoFlags.get(i).equals("3")) {
                // With a null default, a GPO with no RULE_VALUE passes null to org.json's put,
                // which removes the key, so that GPO gets no entry at all.
                ruleAnalyzer.put(guidArray.getString(i), rule.optString("RULE_VALUE", null));
            }
        }
        return ruleAnalyzer;
    }

    /**
     * Each domain adds an entry to both CONNECTION_INFO and DATA, or to neither when getDomainInfo
     * throws first; domains that fail with anything but CredentialException are also removed from
     * the caller's array, so the caller sees it shortened.
     */
    public static JSONObject getGPOSettings(JSONArray domain, int type) {

        JSONArray connectionInfo = new JSONArray();
        JSONObject domainData = new JSONObject();
        JSONObject gpoInfo = new JSONObject();
        JSONObject reqJSON = new JSONObject();
        for (int i = 0; i < domain.length(); i++) {
            try {
                String domainName = domain.getString(i);
                connectionInfo.put(getDomainInfo(domain.getString(i)));
                domainData.put(domainName, getDataInfo(domain.getString(i), type));
            } catch (CredentialException e) {
                LOGGER.log(Level.SEVERE, "Exception in Credentials Sync in GPO Sync: {0}|Trace : {1}", new Object[]{domain.getString(i), e});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while forming the requestJSON for GPOSettings for domain: {0}|Trace : {1}", new Object[]{domain.getString(i), e});
                // remove(i--) makes the loop revisit the same index, which now holds the next
                // domain; for example, a failure at i=1 in [a,b,c] leaves [a,c], i drops to 0 and
                // the increment brings it back to 1, which is c.
                domain.remove(i--);
            }
        }

        gpoInfo.put("CONTEXT", new JSONObject().put("CONNECTION_INFO", connectionInfo));
        gpoInfo.put("DATA", domainData);
        reqJSON.put("GPO_INFO", gpoInfo);
        reqJSON.put("OPERATION_ID", 30);
        return COMPLIANCE_GPO_ADAPTER.execute(reqJSON);
    }

    public static JSONArray getGPODetails(Long domainId) {
        // Returns only the domain's rows whose IS_DELETED equals 0, so deleted GPOs never reach
        // the column arrays.
        return JSONUtil.getTableDataAsJSON("ADSADGPODetails", new Criteria(Column.getColumn("ADSADGPODetails", "DOMAIN_ID"), domainId, 0).and(new Criteria(Column.getColumn("ADSADGPODetails", "IS_DELETED"), 0, 0)));
    }

    /**
     * Creates one JSONArray per requested name and appends one value per GPO row, so every array
     * has the same length and order; an unknown column yields empty strings and a domain with no
     * GPOs yields empty arrays.
     */
    public static JSONObject getGPOColumns(Long domainID, String[] columnNames) {
        JSONArray gpContainers = getGPODetails(domainID);
        JSONArray[] columnValues = new JSONArray[columnNames.length];


        JSONObject column = new JSONObject();
        for (int i = 0; i < columnNames.length; i++) {
            columnValues[i] = new JSONArray();
            column.put(columnNames[i], columnValues[i]);
        }
        for (int i = 0; i < gpContainers.length(); i++) {

            JSONObject gpContainer = gpContainers.getJSONObject(i);
            for (int j = 0; j < columnNames.length; j++) {
                // GUID is not read as a stored column; it is cut out of GPO_DN instead.
                if (columnNames[j].equals("GUID")) {
                    columnValues[j].put(gpoDNToGUID((String) gpContainer.get("GPO_DN")));
                } else {
                    columnValues[j].put(gpContainer.optString(columnNames[j], ""));
                }
            }
        }
        return column;
    }

    //getting GUID from GPO DN - cn={GUID}
    public static String gpoDNToGUID(String gpoDn) {
        // Takes the text before the first comma and returns the piece after its first "="; for
        // example "cn={ABC},cn=Policies" gives "cn={ABC}", then "{ABC}" with the braces kept. A DN
        // without a comma makes substring throw.
        String[] cn = gpoDn.substring(0, gpoDn.indexOf(",")).split("=");
        return cn[1];
    }

    /**
     * Builds the connection details sent for one domain, with PRIMARY_DC taken as the first entry
     * of DC_LIST. It throws when the details are empty or the domain has no non-deleted GPO, and
     * getGPOSettings then drops that domain.
     */
    public static JSONObject getDomainInfo(String domainName) throws Exception {
        JSONObject domainInfo = new JSONObject();

        JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);

        String userName = domainDetails.getString("USER_NAME");

        domainDetails.put("USER_NAME", userName);

        Long domainID = (Long) domainDetails.get("DOMAIN_ID");

        JSONArray gpoGuids = getGPOColumns(domainID, new String[]{"GUID"}).getJSONArray("GUID");

        if (domainDetails.isEmpty()) {
            throw new Exception("Empty Credentials");
        }
        if (gpoGuids.isEmpty()) {
            throw new Exception("Empty Data for the given domain");
        }

        domainInfo.put("DOMAIN_DNS_NAME", domainDetails.get("DOMAIN_DNS_NAME"));
        domainInfo.put("DOMAIN_ID", domainID);
        domainInfo.put("DEFAULT_NAMING_CONTEXT", domainDetails.get("DEFAULT_NAMING_CONTEXT"));
        domainInfo.put("DOMAIN_NAME", domainName);
        domainInfo.put("PRIMARY_DC", ((ArrayList) domainDetails.get("DC_LIST")).get(0));
        domainInfo.put("USERNAME", domainDetails.get("USER_NAME"));
        domainInfo.put("PASSWORD", domainDetails.get("PASSWORD"));
        domainInfo.put("GPO_GUIDS", getGPOColumns(domainID, new String[]{"GUID"}).getJSONArray("GUID"));
        return domainInfo;
    }

    /**
     * Appends one ADSGPOSettingDetails row to dataObject without saving it, so the caller must
     * persist. When SETTING_VALUE has no comma, indexOf gives -1 and the +1 keeps the whole
     * string; "2,Enabled" becomes "Enabled". Any failure, such as a missing CATEGORY, is logged
     * and only this row is skipped.
     */
    public static void setRow(JSONObject setting, Long uniqueID, DataObject dataObject) {
        //Row in GPOSetting table
        try {
            Row gpoRow = new Row("ADSGPOSettingDetails");
            gpoRow.set("UNIQUE_ID", uniqueID);
            gpoRow.set("RULE_NAME", setting.getString("CATEGORY"));

            /*
             Setting Value : 2 , value
             To remove untill and including ","
             */
            gpoRow.set("RULE_VALUE", setting.getString("SETTING_VALUE").substring(setting.getString("SETTING_VALUE").indexOf(",") + 1));
            dataObject.addRow(gpoRow);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updating a row | {0}", e);
        }
    }

    /**
     * Loads the whole ADSGPOSettingDetails table into one DataObject, edits it per GPO and writes
     * every change in a single update at the end. status must hold an object for domainName that
     * has a key for every GUID of the domain; a missing key throws a JSONException, which this
     * catch does not cover, so nothing is written.
     */
    public static void updateGPOSettings(String domainName, JSONObject status) {
        try {
            JSONObject gpOutput = status.getJSONObject(domainName);
            JSONObject gpoDetails = getGPOColumns(ADSDomainHandler.getDomainId(domainName), new String[]{"GUID", "UNIQUE_ID"});
            JSONArray guidArray = gpoDetails.getJSONArray("GUID");
            JSONArray uniqueID = gpoDetails.getJSONArray("UNIQUE_ID");
            DataObject dataObject = CommonUtil.getPersistence().get("ADSGPOSettingDetails", (Criteria) null);
            for (int j = 0; j < guidArray.length(); j++) {
                JSONObject gpo = gpOutput.getJSONObject((String) guidArray.get(j));
                // Old rows for the GPO are replaced only when ERROR_CODE is "0"; otherwise they
                // are kept.
                String errorCode = gpo.getString("ERROR_CODE");
                if (errorCode.equals("0")) {
                    // Deleting by UNIQUE_ID before adding the fresh rows makes the new DATA
                    // replace what was stored for that GPO instead of adding to it.
                    dataObject.deleteRows("ADSGPOSettingDetails", new Criteria(new Column("ADSGPOSettingDetails", "UNIQUE_ID"), Long.valueOf(uniqueID.getLong(j)), 0));
                    JSONArray dataGPO = gpo.getJSONArray("DATA");
                    for (int k = 0; k < dataGPO.length(); k++) {
                        setRow(dataGPO.getJSONObject(k), uniqueID.getLong(j), dataObject);
                    }
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in inserting gpo settings into Database | {0}", e);
        }
    }

    /**
     * Maps each GUID of the domain to an object holding only the given type; a domain with no GPOs
     * gives an empty object.
     */
    public static JSONObject getDataInfo(String domainName, int type) {

        JSONObject domain = new JSONObject();

        JSONArray gpoGuids = getGPOColumns(ADSDomainHandler.getDomainId(domainName), new String[]{"GUID"}).getJSONArray("GUID");

        for (int i = 0; i < gpoGuids.length(); i++) {
            JSONObject gpo = new JSONObject();
            gpo.put("TYPE", type);
            domain.put(gpoGuids.getString(i), gpo);
        }
        return domain;

    }

}
