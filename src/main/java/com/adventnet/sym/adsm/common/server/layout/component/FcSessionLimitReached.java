/*
 * Holds one boolean session-limit setting, disconnectSession, which starts true, plus a flag,
 * defaultValueUserInput, that records whether a true value was chosen by the user rather than left
 * at its default. The value is loaded from a layout table row or a JSON object, saved back to that
 * table, serialized to JSON, and exchanged with CSV, bulk tables and a string attribute. In all of
 * those string forms "1" means false, and any other value means true; on output, true is written
 * as "0". hasEmptyValue treats an untouched true as empty, and that test decides whether the AD
 * attribute, the bulk display and the bulk table receive a value.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcSessionLimitReached extends Component {

	/**
	 * Stays true until init, CSV, a bulk table, AD values or a setter changes it.
	 */
	private boolean disconnectSession = true;

	/**
	 * Read only by hasEmptyValue. The layout table does not store it, so a component loaded from
	 * the table starts with it false; only the JSON form carries it.
	 */
	private boolean defaultValueUserInput = false;

	@Override
    public void init(final FcLayoutField fcLayoutField) {
        // An empty JSON object sends the two-argument init down its table-loading branch.
        init(fcLayoutField, new JSONObject());
    }

	@Override
    public void init(final FcLayoutField fcLayoutField, final JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);

        // An empty JSON object means the value is read from the layout table; any other object
        // supplies the values directly.
        if (fcComponentJsonObject.length() == 0) {
			final Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField
					.getLayoutFieldId(), 0);
			DataObject dataObject;
			try {
				dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);

				// With no matching row, disconnectSession keeps its default of true.
				if (!dataObject.isEmpty()) {
					final Row row = dataObject.getFirstRow(this.layoutDatatableName);
					// A null column value fails the Boolean unboxing; the catch below prints it
					// and the field keeps its default.
					this.disconnectSession = (Boolean) row.get("DISCONNECT_SESSION");
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
        } else {
            try {
                // This key is required. If it is missing, getBoolean throws, and the catch skips
                // the optional key below as well.
                this.disconnectSession = fcComponentJsonObject.getBoolean("disconnectSession");
                if (fcComponentJsonObject.has("defaultValueUserInput")) {
                    this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

    }

	@Override
    public JSONObject serializeToJSONObject() {
        // Writes both flags under the same keys the JSON branch of init reads, so the object can
        // be fed back into init.
        final JSONObject fcBrokenSessionJsonObject = new JSONObject();
        try {
            fcBrokenSessionJsonObject.put("disconnectSession", this.disconnectSession);
            fcBrokenSessionJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return (fcBrokenSessionJsonObject);
    }

	@Override
    public void addRow(final Row fcFieldRow, final DataObject dataObj) throws DataAccessException {
		// Only DISCONNECT_SESSION is stored; defaultValueUserInput is dropped here.
		final Row row = new Row(this.layoutDatatableName);
		row.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		row.set("DISCONNECT_SESSION", this.disconnectSession);
        dataObj.addRow(row);
    }

	@Override
    public boolean updateRow(final FcLayoutField fcLayoutField, final DataObject dataObj, final Hashtable<Long, JSONObject> errorHandler,
			final AdventNetResourceBundle rb) throws DataAccessException {
		// Two lookups are needed: FIELD_ID finds the field's row in FcLayoutFields, which supplies
		// the LAYOUT_FIELD_ID used to find this component's own row.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try {
			final Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			// A missing field row is reported in errorHandler under the field id before returning
			// false.
			if (fieldsRow == null) {
				final JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"),
					0);
			final Row row = dataObj.getRow(this.layoutDatatableName, cri);
			// A missing component row returns false without adding an error entry.
			if (row == null) {
				return false;
			}
			row.set("DISCONNECT_SESSION", this.disconnectSession);
			dataObj.updateRow(row);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
    public boolean isUserChangedValue(final FcLayoutField toClientField) {
        boolean returnValue = false;
		// The cast requires the other field's component to be of this class, or it throws
		// ClassCastException.
		final FcSessionLimitReached toClientC = (FcSessionLimitReached) toClientField.getIComponent();
        final boolean toClientValue = toClientC.getDisconnectSession();

        final boolean fromClientValue = this.getDisconnectSession();

        if (fromClientValue != toClientValue) {
            returnValue = true;
        }
        // Example: the client was sent false and returned true. The method returns true and marks
        // the value as user input, so hasEmptyValue no longer treats the true as an empty default.
        // The reverse case, true sent and false returned, only returns true.
        if (!toClientValue && fromClientValue) {
            this.defaultValueUserInput = true;
        }
        return returnValue;
    }

	@Override
    public void applyTemplate(final FcLayoutField userDataField) {

        // getComponentId is unboxed here, so a null id would throw.
        final Long componentId = userDataField.getComponentId();
        // 37 is the session-limit-reached component
        if (componentId.intValue() == 37) {
			final FcSessionLimitReached userC = (FcSessionLimitReached) userDataField.getIComponent();

            final boolean disconnectSession = userC.getDisconnectSession();

            // In either branch the user field's value overwrites this template's value;
            // defaultValueUserInput is not copied across.
            if (disconnectSession) {
                this.setDisconnectSession(disconnectSession);
            } else {
                this.setDisconnectSession(disconnectSession);
            }
			logg.log(Level.INFO, " Apply Template User field update over the template value " + disconnectSession);
        }
    }

	@Override
    public void setAttributesToAD(final FcLayoutField fcLayoutField, final boolean isModification) {
        // Passing null configProps skips the CSV name filtering in the overload.
        this.setAttributesToAD(fcLayoutField, isModification, null);
    }

	@Override
    public void setAttributesToAD(final FcLayoutField fcLayoutField, final boolean isModification, final Properties configProps) {
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute is used, so the list must hold at least one entry.
        final FcAttributes fcAttribute = fcAttributesList.get(0);
        // On creation, an untouched default sends null, and a field enabled for bulk modification
        // always sends null. Otherwise the value is mapped, for example false becomes "1".
        if (!isModification && this.hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else {
            if (fcLayoutField.getIsEnabledForBulkModification() == 1) {
                fcAttribute.setAttributeValue(null);
            } else {
                fcAttribute.setAttributeValue(this.getDisconnectSession() ? "0" : "1");
            }
        }
        // When configProps is given, both lists must be present. An attribute named in
        // csvLdapNames but not selected is marked as not to be updated.
        if (configProps != null) {
            final String ldapName = fcAttribute.getAttribLdapName();
			final ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            final ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
            if (csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
                this.dontUpdateAttributeInAD(fcAttribute);
            }
        }
    }

	@Override
    public void setValueForBulkDisplay(final FcLayoutField fcLayoutField, final Properties prop) {
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        final FcAttributes fcAttribute = fcAttributesList.get(0);
        // A non-empty value is shown with the inverted mapping; a true value only counts as
        // non-empty when user-set, so this branch never sees the untouched default.
        if (!this.hasEmptyValue()) {
            fcAttribute.setAttributeValue(this.getDisconnectSession() ? "0" : "1");
        } else {
            fcAttribute.setAttributeValue(null);
        }
    }

	@Override
    public void setValueForBulkDisplay(final FcLayoutField fcLayoutField, final FcLayoutField userLayoutField, final Properties prop) {
        // With a user field present, the value is shown even when it is the untouched default, so
        // a default true appears as "0". Without one, the empty-aware overload is used.
        if (userLayoutField != null) {
			final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            final FcAttributes fcAttribute = fcAttributesList.get(0);
            if (this.getDisconnectSession()) {
                fcAttribute.setAttributeValue("0");
            } else {
                fcAttribute.setAttributeValue("1");
            }
        } else {
            this.setValueForBulkDisplay(fcLayoutField, prop);
        }
    }

	@Override
    public boolean fillValuesFromCSV(final FcLayoutField fcLayoutField, final Vector headerVector, final Vector valueVector, final ArrayList filledheaders, final Properties prop)
            throws Exception {
        boolean isFilled = false;
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        final FcAttributes fcAttribute = fcAttributesList.get(0);
        final String ldapName = fcAttribute.getAttribLdapName();
        // Every header is checked case-insensitively, so if the same column appears twice the last
        // match wins, and each match is added to filledheaders.
        for (int i = 0; i < headerVector.size(); i++) {
            final String headerLdapName = headerVector.get(i).toString();

            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                final String value = valueVector.get(i).toString();
				// Only "1" gives false. Any other text, empty included, gives true and marks it as
				// user input; for example "0" makes hasEmptyValue return false.
				if ("1".equals(value)) {
					disconnectSession = false;
                } else {
                    this.disconnectSession = true;
                    this.defaultValueUserInput = true;
                }
                filledheaders.add(headerLdapName);
                isFilled = true;
            }
        }
        return isFilled;
    }

	@Override
    public void addRowForBulkMgmt(final FcLayoutField fcLayoutField, final DataObject dataObj, final Long objectIndexId, final Integer objectIndexType, final Long templateCategoryId)
            throws DataAccessException {
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        final FcAttributes fcAttr = fcAttributesList.get(0);

		// custom fields and empty (default) values are not written to the bulk layout table
        if (!fcLayoutField.getIsCustomField() && !this.hasEmptyValue()) {
            // A null or empty bulk table name means nothing is written.
            final String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if ((bulkLayoutTableName != null) && !bulkLayoutTableName.equals("")) {
                // Reuses the row for this object index if there is one; otherwise it creates one
                // with the index columns and adds it before the value column is set.
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                if (row == null) {
                    row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    dataObj.addRow(row);
                }
                row.set(fcAttr.getAttribColumnName(), this.disconnectSession ? "0" : "1");
                dataObj.updateRow(row);
            }
        }
    }

	@Override
    public boolean fillFromBulkLayoutTable(final FcLayoutField fcLayoutField, final DataObject dataObj, final Long templateCategoryId, final Properties prop)
			throws DataAccessException {

        boolean hasValue = false;
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        final FcAttributes fcAttr = fcAttributesList.get(0);
        final String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // Reads only the first row, and only when the table is named, the data object is not empty
        // and it contains that table.
        if ((bulkLayoutTableName != null) && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			final Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if (row != null) {
                // hasValue only reports whether the column was non-null. disconnectSession is set
                // either way, so a null column becomes "" and sets it to true.
                if (row.get(fcAttr.getAttribColumnName()) != null) {
                    hasValue = true;
                }
                final String value = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr.getAttribColumnName());
                boolean disSessionVal = true;
				if (value.equals("1")) {
					disSessionVal = false;
                }
                this.disconnectSession = disSessionVal;
            }
        }

        return hasValue;
    }

	@Override
    public void setValuesFromAD(final FcLayoutField fcLayoutField, final FcFormDataContainer adDataContainer, final Properties valuesList, final Properties prop, final boolean showADValue) {
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        final FcAttributes fcAttribute = fcAttributesList.get(0);
		// Captured before any change, so the showADValue check below sees the template's value.
		final boolean templateValue = this.disconnectSession;
        final String ldapName = fcAttribute.getAttribLdapName();
        final String valueString = (String) valuesList.get(ldapName);
        // An attribute missing from valuesList leaves both the container and this component
        // untouched.
        if (valueString != null) {
            boolean disSessionVal = true;
			if (valueString.equals("1")) {
				disSessionVal = false;
            }
			// The AD value always goes into a clone stored in adDataContainer under the field id.
			// This component changes only when showADValue is set and the template value was true.
			// Example: template true, AD "1", showADValue set, so this becomes false.
			final FcLayoutField adField = fcLayoutField.clone();
			((FcSessionLimitReached) adField.getIComponent()).setDisconnectSession(disSessionVal);
            adDataContainer.put(adField.getFieldId(), adField);
            if (showADValue && templateValue) {
                this.setDisconnectSession(disSessionVal);
            }
        }
    }

	@Override
    public boolean hasEmptyValue() {
		// A false value is never empty, whether or not the user chose it.
		if (this.getDisconnectSession() && !this.defaultValueUserInput) {
			return true; // the default (disconnect) value not set by the user counts as empty
        }
        return false;
    }

	@Override
    public void fillMgmtRuleValue(final JSONObject valueObj) {
		// Not used by the disconnectSession component
    }

	@Override
    public ArrayList<AdmpInput> getAdmpInputList() {
		// Not used by the disconnectSession component
		final ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        return admpInputList;
    }

	@Override
    public boolean isConditionSatisfied(final JSONObject valueObj, final int matchCriteriaId) {
		// Not used by the disconnectSession component
		return false;
    }

	@Override
    public String getRuleFieldListDisplayValue(final AdventNetResourceBundle rb, final boolean canAddHelpTxt) {
        // The label comes from the resource bundle and follows the current value, so a missing key
        // surfaces from rb.getString.
        if (this.disconnectSession) {
            return rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_disconnect_frm_session");
        }
        return rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_end_session");
    }

	@Override
    public String getRuleFieldListDefaultDisplayValue(final AdventNetResourceBundle rb, final boolean canAddHelpTxt) {
		// Not used by the disconnectSession component
		return "";
    }

    public void setDisconnectSession(final boolean userValue) {
        // defaultValueUserInput is left as it is, so setting true here does not by itself make the
        // value count as non-empty.
        this.disconnectSession = userValue;
    }

    public boolean getDisconnectSession() {
        return this.disconnectSession;
    }

}
