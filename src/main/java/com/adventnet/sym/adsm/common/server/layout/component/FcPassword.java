package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The password field of the user layouts (component 32). The layout offers four ways to set the
 * password: generate one (optionally from a random-password format), the same as the logon name,
 * a blank one, or one the technician types. Each way has a state: 0 not offered, 1 offered,
 * 2 chosen. The field writes two attributes: "password" (the typed or generated string) and
 * "passwordType" (generatePwd, sameUserNamePwd, blankPwd or ownPwd).
 */
public class FcPassword extends Component {

    public static final int OPTION_NOT_OFFERED = 0;
    public static final int OPTION_OFFERED = 1;
    public static final int OPTION_CHOSEN = 2;

    /**
     * By default the generate and same-as-logon ways are offered, the blank way is not, and the
     * typed way is chosen, so getPasswordType gives "ownPwd" until something else is chosen.
     */
    private Integer generatePassword = OPTION_OFFERED;
    private Integer sameUserName = OPTION_OFFERED;
    private Integer blankPassword = OPTION_NOT_OFFERED;
    private Integer ownPassword = OPTION_CHOSEN;
    private String passwordString = "";
    /** Format of generated passwords; -1 means the password policy alone decides. */
    private Long randomPwdFormatId = -1L;
    private String randomPwdFormatValue = "";

    // ------------------------------------------------------------------ state

    public Integer getGeneratePassword() {
        return generatePassword;
    }

    public void setGeneratePassword(int generatePassword) {
        this.generatePassword = generatePassword;
    }

    public Integer getSameUserName() {
        return sameUserName;
    }

    public void setSameUserName(int sameUserName) {
        this.sameUserName = sameUserName;
    }

    public Integer getBlankPassword() {
        return blankPassword;
    }

    public void setBlankPassword(int blankPassword) {
        this.blankPassword = blankPassword;
    }

    public Integer getOwnPassword() {
        return ownPassword;
    }

    public void setOwnPassword(int ownPassword) {
        this.ownPassword = ownPassword;
    }

    public String getPasswordString() {
        return passwordString;
    }

    public void setPasswordString(String passwordString) {
        // A null becomes "", so passwordString stays non-null for the isEmpty calls in
        // applyTemplate, hasEmptyValue and setAttributesToAD.
        this.passwordString = passwordString == null ? "" : passwordString;
    }

    public Long getRandomPwdFormatId() {
        return randomPwdFormatId;
    }

    public String getRandomPwdFormatValue() {
        return randomPwdFormatValue;
    }

    /**
     * The way chosen, as the passwordType attribute names it.
     */
    public String getPasswordType() {
        // The checks run in this order, so if a stored row or JSON marks more than one way as
        // chosen, the earliest wins. When none is chosen, the typed way is reported.
        if (generatePassword != null && generatePassword == OPTION_CHOSEN) {
            return "generatePwd";
        }
        if (sameUserName != null && sameUserName == OPTION_CHOSEN) {
            return "sameUserNamePwd";
        }
        if (blankPassword != null && blankPassword == OPTION_CHOSEN) {
            return "blankPwd";
        }
        return "ownPwd";
    }

    /**
     * Chooses one way and keeps the others offered if they were.
     */
    private void choose(String passwordType) {
        // Any chosen way is first dropped back to offered, so exactly one way is chosen
        // afterwards. A way that is not offered (0) stays 0 unless it is the one being chosen. An
        // unknown or null type chooses the typed way.
        generatePassword = offered(generatePassword);
        sameUserName = offered(sameUserName);
        blankPassword = offered(blankPassword);
        ownPassword = offered(ownPassword);
        if ("generatePwd".equals(passwordType)) {
            generatePassword = OPTION_CHOSEN;
        } else if ("sameUserNamePwd".equals(passwordType)) {
            sameUserName = OPTION_CHOSEN;
        } else if ("blankPwd".equals(passwordType)) {
            blankPassword = OPTION_CHOSEN;
        } else {
            ownPassword = OPTION_CHOSEN;
        }
    }

    private static Integer offered(Integer state) {
        return state != null && state == OPTION_CHOSEN ? Integer.valueOf(OPTION_OFFERED) : state;
    }

    private void setRandomPwdFormat(Long formatId) {
        // A null id becomes -1. The format value is looked up only for a real id, and a missing
        // format row or value leaves it "".
        randomPwdFormatId = formatId == null ? -1L : formatId;
        randomPwdFormatValue = "";
        if (!randomPwdFormatId.equals(-1L)) {
            Row formatRow = FormatUtil.getFormatRow(randomPwdFormatId);
            if (formatRow != null && formatRow.get("FORMAT_VALUE") != null) {
                randomPwdFormatValue = (String) formatRow.get("FORMAT_VALUE");
            }
        }
    }

    // ------------------------------------------------------------------ initialisation

    @Override
    public void init(DataObject dataObj, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        init(fcLayoutField);
        // JSON from the client takes precedence, and the stored layout row is read only when no
        // JSON is given.
        if (fcComponentJsonObject != null && fcComponentJsonObject.length() > 0) {
            init(fcComponentJsonObject);
            return;
        }
        if (dataObj == null || layoutDatatableName == null || fcLayoutField == null) {
            return;
        }
        try {
            Row row = dataObj.getRow(layoutDatatableName, new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0));
            if (row != null) {
                // Columns that are not numeric keep the current state.
                generatePassword = intValue(row.get("GENERATE_PASSWORD"), generatePassword);
                sameUserName = intValue(row.get("SAME_USER_NAME"), sameUserName);
                blankPassword = intValue(row.get("BLANK_PASSWORD"), blankPassword);
                ownPassword = intValue(row.get("OWN_PASSWORD"), ownPassword);
                // If this column is not a Long, the cast throws after the four states are already
                // set. The catch below then leaves the format at its previous value.
                setRandomPwdFormat((Long) row.get("RANDOM_PWD_FORMAT_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Integer intValue(Object value, Integer orElse) {
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : orElse;
    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {
        // Missing keys keep the current values, so the defaults or the stored row fill any gaps.
        generatePassword = fcComponentJsonObject.optInt("generatePassword", generatePassword);
        sameUserName = fcComponentJsonObject.optInt("sameUserName", sameUserName);
        blankPassword = fcComponentJsonObject.optInt("blankPassword", blankPassword);
        ownPassword = fcComponentJsonObject.optInt("ownPassword", ownPassword);
        setPasswordString(fcComponentJsonObject.optString("passwordString", passwordString));
        // The format is replaced only when the key is present. Its value is taken from the JSON as
        // given rather than looked up again.
        if (fcComponentJsonObject.has("randomPwdFormatId")) {
            randomPwdFormatId = fcComponentJsonObject.optLong("randomPwdFormatId", -1L);
            randomPwdFormatValue = fcComponentJsonObject.optString("randomPwdFormatValue", "");
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject json = new JSONObject();
        json.put("generatePassword", generatePassword);
        json.put("sameUserName", sameUserName);
        json.put("blankPassword", blankPassword);
        json.put("ownPassword", ownPassword);
        // Unlike the layout row, the JSON carries the typed password.
        json.put("passwordString", passwordString);
        json.put("randomPwdFormatId", randomPwdFormatId);
        json.put("randomPwdFormatValue", randomPwdFormatValue);
        return json;
    }

    // ------------------------------------------------------------------ layout storage

    @Override
    public void addRow(Row fieldRow, DataObject dataObj) throws DataAccessException {
        Row row = new Row(layoutDatatableName);
        row.set("LAYOUT_FIELD_ID", fieldRow.get("LAYOUT_FIELD_ID"));
        fillLayoutRow(row);
        dataObj.addRow(row);
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // A missing field is reported under its field id. A missing layout row returns false
        // without recording an error.
        Row fieldsRow = dataObj.getRow("FcLayoutFields", new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0));
        if (fieldsRow == null) {
            JSONObject json = new JSONObject();
            json.put("SEVERITY", "FIELD_UNAVAILABILITY");
            json.put("MESSAGE", "FIELD_UNAVAILABILITY");
            errorHandler.put(fcLayoutField.getFieldId(), json);
            return false;
        }
        Row row = dataObj.getRow(layoutDatatableName, new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldsRow.get("LAYOUT_FIELD_ID"), 0));
        if (row == null) {
            return false;
        }
        fillLayoutRow(row);
        dataObj.updateRow(row);
        return true;
    }

    /** The typed password is never stored with the layout, only the offered ways. */
    private void fillLayoutRow(Row row) {
        row.set("GENERATE_PASSWORD", generatePassword);
        row.set("SAME_USER_NAME", sameUserName);
        row.set("BLANK_PASSWORD", blankPassword);
        row.set("OWN_PASSWORD", ownPassword);
        row.set("RANDOM_PWD_FORMAT_ID", randomPwdFormatId);
    }

    // ------------------------------------------------------------------ values

    /**
     * The user's choice stands over the template's; the template gives the way only when the
     * user typed nothing.
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        if (!(userDataField.getIComponent() instanceof FcPassword)) {
            return;
        }
        FcPassword userPassword = (FcPassword) userDataField.getIComponent();
        // The user's way is taken unless the user left the typed way with nothing typed. For
        // example, user "generatePwd" with "" switches to generatePwd; user "ownPwd" with "abc"
        // chooses ownPwd and copies "abc"; user "ownPwd" with "" keeps the template's way and
        // string.
        if (!"ownPwd".equals(userPassword.getPasswordType()) || !userPassword.getPasswordString().isEmpty()) {
            choose(userPassword.getPasswordType());
        }
        if (!userPassword.getPasswordString().isEmpty()) {
            passwordString = userPassword.getPasswordString();
        }
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        if (!(toClientField.getIComponent() instanceof FcPassword)) {
            // A field of another component class always counts as changed.
            return true;
        }
        FcPassword toClient = (FcPassword) toClientField.getIComponent();
        return !getPasswordType().equals(toClient.getPasswordType()) || !passwordString.equals(toClient.getPasswordString());
    }

    /**
     * Empty when a typed password is chosen but none was typed; the other ways make their own.
     */
    @Override
    public boolean hasEmptyValue() {
        return "ownPwd".equals(getPasswordType()) && passwordString.isEmpty();
    }

    @Override
    public Object getValueForValidation() {
        return passwordString;
    }

    @Override
    public void setEmpty() {
        passwordString = "";
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        ArrayList<FcAttributes> attributes = fcLayoutField.getFcAttributeList();
        if (attributes == null) {
            return;
        }
        String type = getPasswordType();
        for (FcAttributes attribute : attributes) {
            String ldapName = attribute.getAttribLdapName();
            if ("passwordType".equalsIgnoreCase(ldapName)) {
                // When modifying with the typed way and nothing typed, passwordType is set to
                // null.
                attribute.setAttributeValue(isModification && hasEmptyValue() ? null : type);
            } else if ("password".equalsIgnoreCase(ldapName)) {
                // The blank way writes "", the typed way with nothing typed writes null, and every
                // other case writes passwordString.
                attribute.setAttributeValue("blankPwd".equals(type) ? "" : (hasEmptyValue() ? null : passwordString));
            }
        }
    }

    /**
     * Bulk rows keep the password and its type in the columns of the two attributes.
     */
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> attributes = fcLayoutField.getFcAttributeList();
        if (attributes == null) {
            return;
        }
        for (FcAttributes attribute : attributes) {
            String table = attribute.getBulkLayoutTableName();
            if (table == null || table.isEmpty()) {
                continue;
            }
            String ldapName = attribute.getAttribLdapName();
            // Every attribute other than passwordType receives the password string.
            Object value = "passwordType".equalsIgnoreCase(ldapName) ? getPasswordType() : passwordString;
            // There is one row per object index in each table. It is created on first use, so two
            // attributes in the same table share a row.
            Row row = FcLayoutUtil.getObjectIndexRow(dataObj, table, objectIndexId, objectIndexType);
            if (row == null) {
                row = new Row(table);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                dataObj.addRow(row);
            }
            row.set(attribute.getAttribColumnName(), value);
            dataObj.updateRow(row);
        }
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, java.util.Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> attributes = fcLayoutField.getFcAttributeList();
        // Missing or empty data counts as having no value.
        if (attributes == null || dataObj == null || dataObj.isEmpty()) {
            return false;
        }
        for (FcAttributes attribute : attributes) {
            String table = attribute.getBulkLayoutTableName();
            if (table == null || table.isEmpty() || !dataObj.containsTable(table)) {
                continue;
            }
            // Only the first row of each table is read.
            Row row = dataObj.getFirstRow(table);
            Object value = row == null ? null : row.get(attribute.getAttribColumnName());
            if (value == null) {
                continue;
            }
            hasValue = true;
            if ("passwordType".equalsIgnoreCase(attribute.getAttribLdapName())) {
                // An unrecognised type text chooses the typed way.
                choose((String) value);
            } else {
                setPasswordString((String) value);
            }
        }
        return hasValue;
    }
}
