/*
 * Holds the settings for generated passwords, starting from built-in defaults, and moves them
 * between three places. init copies them from its own JSON content, and setPolicyDetails loads
 * them from the ADSMPasswordGeneration table. savePolicyDetails writes them to that table, where
 * only the first row is ever read or updated, and serializeToJsonObject builds a separate JSON
 * copy of them. Save and serialize use the fields, not the inherited JSON content, so a policy
 * built from a JSON string needs init called before saving, or the defaults are written.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordPolicy extends JSONObject {

    /**
     * Defaults stay in force until init or setPolicyDetails overwrites them. For example, a policy
     * saved straight after construction stores lengths 6 to 8 with 2 special characters and 2
     * numerals.
     */
    Integer minLength = 6;
    Integer maxLength = 8;
    Integer noOfSplChars = 2;
    Integer noOfNumerals = 2;
    String caseOption = "mixed";
    String excludeText = "iloO10LI";
    boolean startWithLetter = true;
    boolean useDictWords = false;

    public PasswordPolicy() {

    }

    public PasswordPolicy(String jsonString) throws JSONException {
        super(jsonString);
    }

    public void init() {
        try {
            // Keys are read in this order, and any missing or mistyped key throws. The catch then
            // keeps the fields already copied and leaves the rest unchanged.
            minLength = this.getInt("minLength");
            maxLength = this.getInt("maxLength");
            noOfSplChars = this.getInt("noOfSplChars");
            noOfNumerals = this.getInt("noOfNumerals");
            caseOption = this.getString("caseOption");
            excludeText = this.getString("excludeText");
            startWithLetter = this.getBoolean("startWithLetter");
            useDictWords = this.getBoolean("useDictWords");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJsonObject() throws Exception {
        // A new object is built from the fields, so it reflects init or setPolicyDetails rather
        // than whatever keys this object itself carries.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("minLength", minLength);
        jsonObject.put("maxLength", maxLength);
        jsonObject.put("noOfSplChars", noOfSplChars);
        jsonObject.put("noOfNumerals", noOfNumerals);
        jsonObject.put("caseOption", caseOption);
        jsonObject.put("excludeText", excludeText);
        jsonObject.put("startWithLetter", startWithLetter);
        jsonObject.put("useDictWords", useDictWords);
        return jsonObject;
    }

    public void setPolicyDetails() {
        try {
            Column col = Column.getColumn("ADSMPasswordGeneration", "POLICY_ID");
            // A not-null criterion on POLICY_ID matches every row, and getRow then takes the first
            // of them.
            Criteria criteria = new Criteria(col, null, QueryConstants.NOT_EQUAL);

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMPasswordGeneration", criteria);
            // With no stored row the fields keep their current values.
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSMPasswordGeneration");
                minLength = (Integer) row.get("MINIMUM_PASSWORD_LENGTH");
                maxLength = (Integer) row.get("MAXIMUM_PASSWORD_LENGTH");
                noOfSplChars = (Integer) row.get("NO_OF_SPECIAL_CHARACTERS");
                noOfNumerals = (Integer) row.get("NO_OF_NUMERALS");
                caseOption = (String) row.get("CASE_SENSITIVE_OPTION");
                excludeText = (String) row.get("EXCLUDE_TEXT");
                startWithLetter = (Boolean) row.get("START_WITH_ALPHABET");
                useDictWords = (Boolean) row.get("USE_DICTIONARY_WORDS");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String savePolicyDetails(AdventNetResourceBundle rb) throws Exception {
        String message = "";
        try {
            Criteria criteria = null;
            // A null criteria fetches the whole table, so the insert branch runs only when no row
            // exists at all.
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMPasswordGeneration", criteria);
            if (dataObj.isEmpty()) {
                Row row = new Row("ADSMPasswordGeneration");
                row.set("MINIMUM_PASSWORD_LENGTH", this.getMinLength());
                row.set("MAXIMUM_PASSWORD_LENGTH", this.getMaxLength());
                row.set("NO_OF_SPECIAL_CHARACTERS", this.getNoOfSplChars());
                row.set("NO_OF_NUMERALS", this.getNoOfNumerals());
                row.set("CASE_SENSITIVE_OPTION", this.getCaseOption());
                row.set("EXCLUDE_TEXT", this.getExcludeText());
                row.set("START_WITH_ALPHABET", Boolean.valueOf(this.isStartWithLetter()));
                row.set("USE_DICTIONARY_WORDS", Boolean.valueOf(this.isDictWords()));
                dataObj.addRow(row);
                CommonUtil.getPersistence().add(dataObj);
            } else {
                // Only the first row is updated, and any further rows are left as they are.
                Row row = dataObj.getFirstRow("ADSMPasswordGeneration");
                row.set("MINIMUM_PASSWORD_LENGTH", this.getMinLength());
                row.set("MAXIMUM_PASSWORD_LENGTH", this.getMaxLength());
                row.set("NO_OF_SPECIAL_CHARACTERS", this.getNoOfSplChars());
                row.set("NO_OF_NUMERALS", this.getNoOfNumerals());
                row.set("CASE_SENSITIVE_OPTION", this.getCaseOption());
                row.set("EXCLUDE_TEXT", this.getExcludeText());
                row.set("START_WITH_ALPHABET", Boolean.valueOf(this.isStartWithLetter()));
                row.set("USE_DICTIONARY_WORDS", Boolean.valueOf(this.isDictWords()));
                dataObj.updateRow(row);
                CommonUtil.getPersistence().update(dataObj);
            }

            message = rb.getString("admp.admin.custom_settgs.pwd_policy.statmsg.successfully_saved_policy");

        } catch (Exception e) {
            // The failure is printed and rethrown wrapped, so callers get an Exception whose cause
            // is the original, and no message is returned.
            e.printStackTrace();
            throw new Exception(e);
        }
        return message;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Integer getNoOfSplChars() {
        return noOfSplChars;
    }

    public Integer getNoOfNumerals() {
        return noOfNumerals;
    }

    public String getCaseOption() {
        return caseOption;
    }

    public String getExcludeText() {
        return excludeText;
    }

    public boolean isStartWithLetter() {
        return startWithLetter;
    }

    public boolean isDictWords() {
        return useDictWords;
    }
}
