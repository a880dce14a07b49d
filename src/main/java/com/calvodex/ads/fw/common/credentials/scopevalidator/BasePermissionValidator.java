/*
 * Base validator that reads a credential permission rule and the stored permission names from a
 * DataObject. Its own check accepts every credential, and subclasses override
 * validateCredentialPermissions to apply the parsed rules. parsePermissionRule fills the two
 * protected lists, which subclasses read by shared index, and getPermissionList supplies the names
 * stored for each type.
 */
package com.calvodex.ads.fw.common.credentials.scopevalidator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class BasePermissionValidator {

    private static final Logger LOGGER = Logger.getLogger(BasePermissionValidator.class.getName());

    /**
     * Permission types in the order the rule string lists them; parsePermissionRule appends and
     * never clears, so each parse on one instance adds to earlier entries.
     */
    protected JSONArray permissionType;

    protected List<CredentialConstants.PERMISSION_RULE> permissionRule;


    public BasePermissionValidator() {
        super();
        this.permissionType = new JSONArray();
        this.permissionRule = new ArrayList<>();
    }

    /**
     * Parse permission rule
     * @param permissionDO permission DataObject
     */
    protected void parsePermissionRule(DataObject permissionDO) {
        // Example: "{SCOPE.[1]}&{ROLE.[0]}" loses its braces to "SCOPE.[1]&ROLE.[0]", then splits
        // on & and on the dot, adding SCOPE and ROLE as types and the rules for ids 1 and 0. Any
        // exception, such as a missing row, a null string or a part without a dot, is logged and
        // stops parsing with earlier entries kept.
        try {
            // {TYPE.[RULE]}&{TYPE.[RULE]}&{TYPE.[RULE]}
            String permissionString = (String) permissionDO.getRow("ADSCredentialValidatorRule").get("PERMISSION_RULE");

            // Braces are stripped only when the string begins with one, and then every brace is
            // removed, not just the outer pair.
            if (permissionString.startsWith("{")) {
                permissionString = permissionString.replace("{", "").replace("}", "");
            }

            String[] permissionArray = permissionString.split("&");


            for(String permission : permissionArray) {
                // TYPE.[RULE]
                String[] rule = permission.split("\\.");

                this.permissionType.put(rule[0]);

                // [RULE]
                if (rule[1].startsWith("[")) {
                    rule[1] = rule[1].replace("[", "").replace("]", "");

                    this.permissionRule.add(CredentialConstants.PERMISSION_RULE.getPermissionRule(Integer.valueOf(rule[1])));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while parsing permission rule :: " + e.getMessage(), e);
        }
    }

    /**
     * Collects the permission names stored for the given permission type
     * @param type permission type
     * @param permissionDO permission DataObject
     * @return JSONArray
     */
    protected JSONArray getPermissionList(String type, DataObject permissionDO) {
        try {
            JSONArray permissionArray = new JSONArray();

            Criteria permissionTypeCriteria = new Criteria(Column.getColumn("ADSCredentialPermissionList", "PERMISSION_TYPE"), type, 0);

            Iterator<Row> permissionRowIterator = permissionDO.getRows("ADSCredentialPermissionList", permissionTypeCriteria);

            while (permissionRowIterator.hasNext()) {
                Row permissionRow = permissionRowIterator.next();

                permissionArray.put(permissionRow.get("PERMISSION_NAME"));
            }

            return permissionArray;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while parsing permission rule :: " + e.getMessage(), e);

            // Callers get null, not an empty array, when the query fails.
            return null;
        }
    }

    /**
     *
     * @param credential base credential instance
     * @param permissionDO permission DataObject
     * @return true if enough permissions are available
     */
    public Boolean validateCredentialPermissions(BaseCredential credential, DataObject permissionDO) {
        return true;
    }
}
