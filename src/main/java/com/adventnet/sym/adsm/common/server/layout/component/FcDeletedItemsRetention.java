/*
 * Holds one layout field's deleted-items retention setting as three values: use the mailbox store
 * default, a period in whole days, and whether deleted items are kept from hard deletion. It also
 * holds a flag marking that the user explicitly chose the default. One of the init overloads loads
 * this state from a layout table row or from a JSON object, and serializeToJSONObject and addRow
 * write it back. The same state is mapped to and from two attributes taken by position from the
 * field's attribute list: index 0 is a deleted-items flag and index 1 is a period in seconds. That
 * mapping is used when writing to AD, reading from AD, importing CSV, and storing or loading bulk
 * rows. Days become seconds by multiplying by 86400, and seconds become whole days by integer
 * division.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component backing a single layout field; until an init call runs, the state is "use default
 * retention" with a zero-day period.
 */
public class FcDeletedItemsRetention extends Component {
  /**
   * True means the mailbox store default applies; setAttributesToAD and the rule display text then
   * ignore the period and the keep flag.
   */
  private boolean defaultRetention = true;
  /**
   * Retention period in whole days; it is converted to seconds for AD and bulk storage, so 14 days
   * is stored as 14 × 86400 = 1209600.
   */
  private long retentionPeriod = 0;
  /**
   * When a custom period is used, this chooses flag 3 (true) over flag 5 (false).
   */
  private boolean dontDeletePermanently = false;
  /**
   * Lets hasEmptyValue treat a default retention as a real value; it is set only from JSON or by
   * isUserChangedValue, and addRow never stores it.
   */
  private boolean defaultValueUserInput = false; // set when the user switches to default retention

  @Override
  public void init(FcLayoutField fcLayoutField) {
    // Delegates with an empty JSON object, so the values come from the layout table row.
    init(fcLayoutField, new JSONObject());
  }

  @Override
  public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
    super.init(fcLayoutField);
    // An empty JSON object means no client values were supplied, so the stored row for this layout
    // field id is read; a non-empty object takes precedence over the table.
    if (fcComponentJsonObject.length() == 0) {
      Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
          fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
      try {
        // If no row matches this field id, the defaults from the field declarations remain.
        DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
        if (!dataObject.isEmpty()) {
          Row r = dataObject.getFirstRow(layoutDatatableName);
          // Fields are assigned in order, so an exception part way through leaves the earlier
          // fields updated and the later ones at their previous values.
          defaultRetention = (Boolean) r.get("DEFAULT_RETENTION");
          retentionPeriod = (Long) r.get("RETENTION_PERIOD");
          dontDeletePermanently = (Boolean) r.get("NOT_PERMANENTLY_DELETED");
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      init(fcComponentJsonObject);
    }
  }

  @Override
  public void init(DataObject dataObject, FcLayoutField fcLayoutField,
      JSONObject fcComponentJsonObject) {
    // A null data object falls back to the persistence lookup; otherwise the row is found in the
    // supplied data object without another query.
    if (dataObject == null) {
      init(fcLayoutField, fcComponentJsonObject);
    } else {
      super.init(fcLayoutField);
      if (fcComponentJsonObject.length() == 0) {
        Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
            fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
        try {
          // Filters the supplied data object by layout field id; a null row leaves the defaults in
          // place.
          Row r = dataObject.getRow(layoutDatatableName, cri);
          if (r != null) {
            defaultRetention = (Boolean) r.get("DEFAULT_RETENTION");
            retentionPeriod = (Long) r.get("RETENTION_PERIOD");
            dontDeletePermanently = (Boolean) r.get("NOT_PERMANENTLY_DELETED");
          }

        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else {
        init(fcComponentJsonObject);
      }
    }
  }

  @Override
  public void init(JSONObject fcComponentJsonObject) {
    try {
      // getBoolean and getLong throw JSONException when a key is absent, so a missing key stops
      // the remaining reads; only defaultValueUserInput is optional.
      defaultRetention = fcComponentJsonObject.getBoolean("defaultRetention");
      retentionPeriod = fcComponentJsonObject.getLong("retentionPeriod");
      dontDeletePermanently = fcComponentJsonObject.getBoolean("dontDeletePermanently");
      if (fcComponentJsonObject.has("defaultValueUserInput")) {
        defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public JSONObject serializeToJSONObject() {
    JSONObject FcDeletedItemsRetentionJsonObject = new JSONObject();
    try {
      // Writes the same four keys that init(JSONObject) reads, so the output can be fed back into
      // it.
      FcDeletedItemsRetentionJsonObject.put("defaultValueUserInput", defaultValueUserInput);
      FcDeletedItemsRetentionJsonObject.put("defaultRetention", defaultRetention);
      FcDeletedItemsRetentionJsonObject.put("retentionPeriod", retentionPeriod);
      FcDeletedItemsRetentionJsonObject.put("dontDeletePermanently", dontDeletePermanently);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return FcDeletedItemsRetentionJsonObject;
  }

  @Override
  public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
    // Builds a new row keyed by the parent field row's LAYOUT_FIELD_ID and adds it to the data
    // object; defaultValueUserInput is not stored.
    Row r = new Row(layoutDatatableName);
    r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
    r.set("DEFAULT_RETENTION", defaultRetention);
    r.set("RETENTION_PERIOD", retentionPeriod);
    r.set("NOT_PERMANENTLY_DELETED", dontDeletePermanently);
    dataObj.addRow(r);
  }

  @Override
  public boolean isUserChangedValue(FcLayoutField toClientField) {
    // Compares this instance (the client's values) with the given field's component (the values
    // sent to the client). It checks the default flag first, then the period, then the keep flag,
    // and any difference returns true.
    boolean returnValue = false;

    FcDeletedItemsRetention toClientC = (FcDeletedItemsRetention) toClientField.getIComponent();
    boolean toClientValue = toClientC.getDefaultRetention();
    boolean fromClientValue = (getDefaultRetention()); //get from client data
    if (fromClientValue != toClientValue) {
      returnValue = true;
    } else {
      long toClientRetentionPeriod = toClientC.getRetentionPeriod();
      long fromClientRetentionPeriod = getRetentionPeriod(); //get from client data
      if (toClientRetentionPeriod != fromClientRetentionPeriod) {
        returnValue = true;
      } else {
        boolean toClientDontDeletePermanently = toClientC.getDontDeletePermanently();
        boolean fromClientDontDeletePermanently = getDontDeletePermanently(); //get from client data
        if (toClientDontDeletePermanently != fromClientDontDeletePermanently) {
          returnValue = true;
        }
      }
    }
    // Whatever the result, a switch from a custom setting (false sent) to the default (true
    // received) sets defaultValueUserInput. hasEmptyValue then returns false, so setAttributesToAD
    // writes the default instead of skipping it.
    if ((!toClientValue && fromClientValue)) {
      this.defaultValueUserInput = true;
    }
    return returnValue;
  }

  @Override
  public void applyTemplate(FcLayoutField userDataField) {
    // Acts only when the user field is this component type; the user's values then override this
    // template instance.
    Long componentId = userDataField.getComponentId();
    // 26 is the component id of the deleted items retention component
    if ((componentId.intValue() == 26)) {
      FcDeletedItemsRetention userC = (FcDeletedItemsRetention) userDataField.getIComponent();
      boolean defaultRetention = userC.getDefaultRetention();
      // When the user chose the default, only the flag is copied, and the template's period and
      // keep flag stay as they were.
      if (defaultRetention) {
        setDefaultRetention(defaultRetention);
      } else {
        long retentionPeriod = userC.getRetentionPeriod();
        boolean dontDeletePermanently = userC.getDontDeletePermanently();
        setDefaultRetention(false);
        setRetentionPeriod(retentionPeriod);
        setDontDeletePermanently(dontDeletePermanently);
      }
      logg.log(Level.INFO,
          " Apply Template User field update over the template value " + getDefaultRetention());
    }
  }

  @Override
  public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
    // Passes null config properties, which skips the CSV column check at the end.
    setAttributesToAD(fcLayoutField, isModification, null);
  }

  @Override
  public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification,
      Properties configProps) {
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    // Attributes are used by position, so the field's attribute list needs at least two entries in
    // this order.
    FcAttributes fcAttr_deleted_items_flag = fcAttributesList.get(0);
    FcAttributes fcAttr_garbage_coll_period = fcAttributesList.get(1);
    // On creation with an empty value (default not explicitly chosen), both attributes are set to
    // null; fields enabled for bulk modification are also set to null.
    if (!isModification && hasEmptyValue()) {
      fcAttr_deleted_items_flag.setAttributeValue(null);
      fcAttr_garbage_coll_period.setAttributeValue(null);
    } else if (fcLayoutField.getIsEnabledForBulkModification() == 1) {
      fcAttr_deleted_items_flag.setAttributeValue(null);
      fcAttr_garbage_coll_period.setAttributeValue(null);
    } else {
      if (getDefaultRetention()) {
        //Default values
        fcAttr_deleted_items_flag.setAttributeValue("0"); //0 means AD use the default value of Mailbox store
        fcAttr_garbage_coll_period.setAttributeValue("-1"); // -1 means apply the default retention value configured on Mailbox store
        // For OFFICE_365_APPID fields, the default sets both attributes to null instead of writing
        // 0 and -1.
        if (fcLayoutField.getIamAppId() != null
            && fcLayoutField.getIamAppId() == FcLayoutConstants.OFFICE_365_APPID) {
          fcAttr_deleted_items_flag.setAttributeValue(null);
          fcAttr_garbage_coll_period.setAttributeValue(null);
        }
      } else {
        if (getDontDeletePermanently()) {
          fcAttr_deleted_items_flag.setAttributeValue("3"); //3 means don't hard delete and keep for selected retention
        } else {
          fcAttr_deleted_items_flag.setAttributeValue("5"); //5 means delete retention period
        }
        // Example: 30 days gives 30 × 86400 = 2592000, written as the string "2592000".
        fcAttr_garbage_coll_period
            .setAttributeValue(((Long) (getRetentionPeriod() * 24 * 60 * 60)).toString()); //86400 seconds is a day
        // For OFFICE_365_APPID fields, the flag is replaced by boolean true and the period by the
        // day count as an int, instead of the strings set above.
        if (fcLayoutField.getIamAppId() != null
            && fcLayoutField.getIamAppId() == FcLayoutConstants.OFFICE_365_APPID) {
          fcAttr_deleted_items_flag
              .setAttributeValue(true);
          fcAttr_garbage_coll_period.setAttributeValue((int) this.getRetentionPeriod());
        }
      }
    }
    // With config properties, if either attribute's LDAP name is a CSV column and the two are not
    // both selected, both attributes are marked not to be updated in AD.
    if (configProps != null) {
      String ldapName1 = fcAttr_deleted_items_flag.getAttribLdapName();
      String ldapName2 = fcAttr_garbage_coll_period.getAttribLdapName();
      ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
      ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
      if ((csvLdapNames.contains(ldapName1) || csvLdapNames.contains(ldapName2))) {
        if (!selectedLdapNames.contains(ldapName1) || !selectedLdapNames.contains(ldapName2)) {
          dontUpdateAttributeInAD(fcAttr_garbage_coll_period);
          dontUpdateAttributeInAD(fcAttr_deleted_items_flag);
        }
      }
    }
  }

  @Override
  public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
    // When not empty, this always writes flag 3 or 5 and the period in seconds, without checking
    // defaultRetention.
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttr_deleted_items_flag = fcAttributesList.get(0);
    FcAttributes fcAttr_garbage_coll_period = fcAttributesList.get(1);
    if (hasEmptyValue()) {
      fcAttr_deleted_items_flag.setAttributeValue(null);
      fcAttr_garbage_coll_period.setAttributeValue(null);
    } else {
      if (getDontDeletePermanently()) {
        fcAttr_deleted_items_flag.setAttributeValue("3"); //3 means don't hard delete and keep for selected retention
      } else {
        fcAttr_deleted_items_flag.setAttributeValue("5"); //5 means delete retention period
      }
      fcAttr_garbage_coll_period
          .setAttributeValue(((Long) (getRetentionPeriod() * 24 * 60 * 60)).toString()); //86400 seconds is a day
    }
  }

  @Override
  public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector,
      Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
    boolean isFilled = false;
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttr_deleted_items_flag = fcAttributesList.get(0);
    FcAttributes fcAttr_garbage_coll_period = fcAttributesList.get(1);
    Boolean useDefaultRetention = true;
    long retentionPeriod = 0;
    Boolean dontPermanentlyDelete = false;
    String deletedItemFlagsVal = null;
    String garbageCollPeriodVal = null;
    // isModification defaults to false when the property is absent.
    boolean isModification =
        (prop.get("isModification") != null ? ((Boolean) prop.get("isModification")).booleanValue()
            : false);
    // Matches headers to the two attributes' LDAP names case-insensitively and takes the value at
    // the same index; a later matching header overwrites an earlier one.
    for (int i = 0; i < headerVector.size(); i++) {
      String headerLdapName = headerVector.get(i).toString();
      if ((fcAttr_deleted_items_flag.getAttribLdapName()).equalsIgnoreCase(headerLdapName)) {
        deletedItemFlagsVal = valueVector.get(i).toString();
        // In modification mode, a blank flag cell counts as not supplied, so only a period column
        // can then trigger a fill.
        if (isModification && deletedItemFlagsVal.trim().isEmpty()) {
          deletedItemFlagsVal = null;
        }
      } else if ((fcAttr_garbage_coll_period.getAttribLdapName()).equalsIgnoreCase(headerLdapName)) {
        garbageCollPeriodVal = valueVector.get(i).toString();
      }
    }

    // If either column was present, the field counts as filled and both LDAP names go into
    // filledheaders, even if parsing below fails.
    if (deletedItemFlagsVal != null || garbageCollPeriodVal != null) {
      if (deletedItemFlagsVal != null && !deletedItemFlagsVal.equals("")) {
        try {
          // A non-numeric flag is swallowed and leaves the current settings; a number other than 3
          // or 5, such as 0, selects the default.
          long ad_retentionFlag = Long.parseLong(deletedItemFlagsVal);
          if (ad_retentionFlag == 3L) {
            dontDeletePermanently = true;
            defaultRetention = false;
          } else if (ad_retentionFlag == 5L) {
            dontDeletePermanently = false;
            defaultRetention = false;
          } else {
            defaultRetention = true;
          }
        } catch (Exception e) {

        }
      }
      // The period is read only when the flag (or the earlier state) leaves a custom retention;
      // seconds become whole days by integer division, so 100000 gives 1.
      if (garbageCollPeriodVal != null && !garbageCollPeriodVal.equals("")
          && this.defaultRetention == false) {
        try {
          long ad_retentionPeriod = Long.parseLong(garbageCollPeriodVal);
          this.retentionPeriod = ad_retentionPeriod / (24 * 3600);
        } catch (Exception e) {

        }
      }
      filledheaders.add(fcAttr_deleted_items_flag.getAttribLdapName());
      filledheaders.add(fcAttr_garbage_coll_period.getAttribLdapName());
      isFilled = true;
    }
    return isFilled;
  }

  @Override
  public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj,
      Long objectIndexId, Integer objectIndexType, Long templateCategoryId)
      throws DataAccessException {
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttr_deleted_items_flag = fcAttributesList.get(0);
    FcAttributes fcAttr_garbage_coll_period = fcAttributesList.get(1);
    // Custom fields and empty values write nothing to the bulk table.
    if (!fcLayoutField.getIsCustomField() && !hasEmptyValue()) {
      // bulk table name is taken from the first attribute
      String bulkLayoutTableName = fcAttr_deleted_items_flag.getBulkLayoutTableName();
      if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
        // Reuses this object index's row if the data object already holds one; otherwise adds a
        // new row keyed by index id and type.
        Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId,
            objectIndexType);
        if (row == null) {
          row = new Row(bulkLayoutTableName);
          row.set("OBJECT_INDEX_ID", objectIndexId);
          row.set("OBJECT_INDEX_TYPE", objectIndexType);
          dataObj.addRow(row);
        }
        // The default stores a null flag, but the period column below is still written from
        // retentionPeriod in either case.
        if (defaultRetention) {
          row.set(fcAttr_deleted_items_flag.getAttribColumnName(), null);
        } else {
          if (getDontDeletePermanently()) {
            row.set(fcAttr_deleted_items_flag.getAttribColumnName(),
                "3"); //3 means don't hard delete and keep for selected retention
          } else {
            row.set(fcAttr_deleted_items_flag.getAttribColumnName(),
                "5"); //5 means delete retention period
          }
        }
        row.set(fcAttr_garbage_coll_period.getAttribColumnName(),
            ((Long) (getRetentionPeriod() * 24 * 60 * 60)).toString()); //86400 seconds is a day
        dataObj.updateRow(row);
      }
    }
  }

  @Override
  public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,
      Long templateCategoryId, Properties prop) throws DataAccessException {
    boolean hasValue = false;
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttr_deleted_items_flag = fcAttributesList.get(0);
    FcAttributes fcAttr_garbage_coll_period = fcAttributesList.get(1);
    // bulk table name is taken from the first attribute
    String bulkLayoutTableName = fcAttr_deleted_items_flag.getBulkLayoutTableName();
    // These locals start at the default state and are copied to the fields at the end, so a
    // missing table or row resets the component to the default with zero days.
    Boolean useDefaultRetention = true;
    long retentionPeriod = 0;
    Boolean dontPermanentlyDelete = false;
    if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
      if (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
        Row row = dataObj.getFirstRow(bulkLayoutTableName);
        if (row != null) {
          // hasValue is true if either column is non-null, even when the flag alone leads to the
          // default.
          if (row.get(fcAttr_deleted_items_flag.getAttribColumnName()) != null
              || row.get(fcAttr_garbage_coll_period.getAttribColumnName()) != null) {
            hasValue = true;
          }
          // A null flag is treated as 0, which falls into the default branch.
          long ad_retentionFlag = row.get(fcAttr_deleted_items_flag.getAttribColumnName()) == null
              ? 0L
              : Long.parseLong((String) row.get(fcAttr_deleted_items_flag.getAttribColumnName()));
          if (ad_retentionFlag == 3L) {
            dontPermanentlyDelete = true;
            useDefaultRetention = false;
          } else if (ad_retentionFlag == 5L) {
            dontPermanentlyDelete = false;
            useDefaultRetention = false;
          } else {
            useDefaultRetention = true;
          }
          // Only checks that the period column name exists; the stored seconds are divided down to
          // whole days, so 604800 gives 7.
          if (fcAttr_garbage_coll_period.getAttribColumnName() != null
              && useDefaultRetention == false) {
            retentionPeriod = Long.parseLong((String) row
                .get(fcAttr_garbage_coll_period.getAttribColumnName())) / (24 * 3600);
          }
        }
      }
    }
    this.defaultRetention = useDefaultRetention;
    this.retentionPeriod = retentionPeriod;
    this.dontDeletePermanently = dontPermanentlyDelete;
    return hasValue;
  }

  /**
  * Return true if component having empty value, so that we will not execute component to AD
  */
  @Override
  public boolean hasEmptyValue() {
    // Empty means the default applies without an explicit user switch to it; a custom period is
    // never empty.
    if (this.defaultRetention && !this.defaultValueUserInput) {
      return true;
    }
    return false;
  }

  @Override
  public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer,
      Properties valuesList, Properties prop, boolean showADValue) {
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttr_deleted_items_flag = fcAttributesList.get(0);
    FcAttributes fcAttr_garbage_coll_period = fcAttributesList.get(1);
    // Each value is a list keyed by LDAP name, and only its first element is used.
    ArrayList valueList_DeletedItemsFlag =
        (ArrayList) valuesList.get(fcAttr_deleted_items_flag.getAttribLdapName());
    ArrayList valueList_GarbageCollPeriod =
        (ArrayList) valuesList.get(fcAttr_garbage_coll_period.getAttribLdapName());
    Boolean ad_useDefaultRetention = true;
    long ad_retentionPeriod = 0;
    Boolean ad_dontPermanentlyDelete = false;
    // Without a flag value, AD is taken as the default with zero days; the period is read only for
    // flags 3 and 5.
    if (valueList_DeletedItemsFlag != null) {
      long ad_retentionFlag = Long.parseLong((String) valueList_DeletedItemsFlag.get(0));
      if (ad_retentionFlag == 3L) {
        ad_dontPermanentlyDelete = true;
        ad_useDefaultRetention = false;
      } else if (ad_retentionFlag == 5L) {
        ad_dontPermanentlyDelete = false;
        ad_useDefaultRetention = false;
      } else {
        ad_useDefaultRetention = true;
      }
      if (valueList_GarbageCollPeriod != null && ad_useDefaultRetention == false) {
        ad_retentionPeriod = Long.parseLong((String) valueList_GarbageCollPeriod.get(0)) / (24
            * 3600);
      }
    }
    //Clone to adDataField properties and add to adDataContainer
    FcLayoutField adField = fcLayoutField.clone();
    ((FcDeletedItemsRetention) adField.getIComponent()).setDefaultRetention(ad_useDefaultRetention);
    ((FcDeletedItemsRetention) adField.getIComponent()).setRetentionPeriod(ad_retentionPeriod);
    ((FcDeletedItemsRetention) adField.getIComponent())
        .setDontDeletePermanently(ad_dontPermanentlyDelete);
    // The cloned field, with its component set to the AD values, is stored in the container under
    // its field id.
    adDataContainer.put(adField.getFieldId(), adField);
    // This instance takes the AD values only when showADValue is set and it is on the default, so
    // a custom setting is kept.
    if (showADValue && this.getDefaultRetention()) {
      setDefaultRetention(ad_useDefaultRetention);
      setRetentionPeriod(ad_retentionPeriod);
      setDontDeletePermanently(ad_dontPermanentlyDelete);
    }
  }

  /**
   * Empty body: this component adds nothing to management rule values.
   */
  @Override
  public void fillMgmtRuleValue(JSONObject valueObj) {

  }

  /**
   * Returns a new empty list on each call; this component has no inputs.
   */
  @Override
  public ArrayList<AdmpInput> getAdmpInputList() {
    return new ArrayList<AdmpInput>();
  }

  /**
   * Always false, so no match criterion is ever satisfied by this component.
   */
  @Override
  public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
    return false;
  }

  /**
   * The default uses the default display text; otherwise the resource pattern gets the period as
   * argument 0 and the keep flag as argument 1.
   */
  @Override
  public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
    String returnValue = "";
    if (defaultRetention) {
      returnValue = getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
    } else {
      returnValue = MessageFormat.format(
          rb.getString("admp.mgmt.fc_layout.component_text.keep_deleted_items"), retentionPeriod,
          dontDeletePermanently);
    }
    return returnValue;
  }

  @Override
  public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,
      boolean canAddHelpTxt) {
    String returnValue =
        rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_use_mailbox_store_defaults");
    // The extra help text is appended, after three spaces, only when requested.
    if (canAddHelpTxt) {
      returnValue += "   "
          + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
    }
    return returnValue;
  }

  public boolean getDefaultRetention() {
    return this.defaultRetention;
  }

  public long getRetentionPeriod() {
    return this.retentionPeriod;
  }

  public boolean getDontDeletePermanently() {
    return this.dontDeletePermanently;
  }

  /**
   * None of these setters touch defaultValueUserInput, so hasEmptyValue still depends on how that
   * flag was last set.
   */
  public void setDefaultRetention(boolean defaultRetention) {
    this.defaultRetention = defaultRetention;
  }

  public void setRetentionPeriod(long retentionPeriod) {
    this.retentionPeriod = retentionPeriod;
  }

  public void setDontDeletePermanently(boolean dontDeletePermanently) {
    this.dontDeletePermanently = dontDeletePermanently;
  }
  
  /**
   * Formats a seconds count as days.hh:mm:ss, so "90061" gives "1.01:01:01". A zero remainder
   * leaves the smaller units at 0, and Integer.parseInt throws NumberFormatException for
   * non-numeric or out-of-range input.
   */
  public static String secondsToO365RetainDeletedItemsForString(String attribValue) {
    int v = Integer.parseInt(attribValue);
    int days=0,hours=0,mins=0,secs=0;
    days = v / 86400;
    v = v % 86400;
    if(v>0) {
      hours = v / 3600;
      v = v % 3600;
      if(v>0) {
        mins = v / 60;
        v = v % 60;
        if(v>0) {
          secs = v;
        }
      }
    }
    return String.format("%01d.%02d:%02d:%02d",days,hours,mins,secs);
  }

}
