package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component class containing properties of the FcArchiveMailbox
 * widget and the methods defined in Component interface.
 *
 */
public class FcArchiveMailbox extends Component {

    /**
     * Denotes whether the Archive option is enabled.
     */
    private boolean isEnable = false;

    /**
     * Denotes whether the mailboxStore is in the same domain.
     */
    private boolean isLocal = false;

    /**
     * Name of the mailbox store.
     */
    private String  mailboxStore = "";

    /**
     * Distinguished name of the mailbox store.
     */
    private String  mStoreDN = "";

    /**
     * Distinguished name of the archive domain.
     */
    private String  aDomainDN = "0";

    /**
     * List containing all remote domains.
     */
    private ArrayList<FcOption> fcRemoteDomainList = new ArrayList<FcOption>();

    /**
     * Overrides Component#init(FcLayoutField) method.
     *
     * @param fcLayoutField The fcLayoutField containing this component.
     */
    @Override
    public void init(FcLayoutField fcLayoutField) {
        init(fcLayoutField, new JSONObject());
    }

    /**
     * Initializes the FcArchiveMailbox component from DB or JSON.
     *
     * @param fcLayoutField The fcLayoutField containing this component.
     * @param fcComponentJsonObject JSONObject containing properties of the
     * FcArchiveMailbox.
     */
    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);

        // An empty JSON object means load from the database; any other object is taken as the full
        // component state.
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    isEnable = (Boolean) r.get("IS_ENABLE");
                    isLocal = (Boolean) r.get("IS_LOCAL");
                    // Null columns become empty strings so later equals calls on these fields do
                    // not fail; a null archive domain becomes "" rather than the "0" default.
                    mailboxStore = (String)r.get("MAILBOX_STORE")!= null?(String)r.get("MAILBOX_STORE"):"";
                    mStoreDN = (String)r.get("MAILBOX_STORE_DN")!= null?(String)r.get("MAILBOX_STORE_DN"):"";
                    aDomainDN = (String)r.get("ARCHIVE_DOMAIN_DN")!= null?(String)r.get("ARCHIVE_DOMAIN_DN"):"";
                    // The remote domain list is loaded only for a non-empty domain name; otherwise
                    // the list keeps its earlier contents.
                    if((fcLayoutField.getDomainName() != null) && (!fcLayoutField.getDomainName().equals(""))) {
                        ArrayList<FcOption> fcRemoteDomainList = FcLayoutUtil.getRemoteDomainDetails(fcLayoutField.getDomainName(),fcLayoutField.getAdventNetResourceBundle());
                        setFcRemoteDomainList(fcRemoteDomainList);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.init(fcComponentJsonObject);
        }
    }
    
    /**
     * Initializes the FcArchiveMailbox component from the given DataObject or JSON.
     *
     * @param dataObject DataObject holding the layout component rows.
     * @param fcLayoutField The fcLayoutField containing this component.
     * @param fcComponentJsonObject JSONObject containing properties of the
     * FcArchiveMailbox.
     */
    @Override
    public void init(DataObject dataObject,FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Without a DataObject this falls back to the overload that reads the database itself.
        if (dataObject == null) {
           this.init(fcLayoutField, fcComponentJsonObject);
           return;
        }
        super.init(fcLayoutField);
        if(fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                Row r = dataObject.getRow(layoutDatatableName, cri);
                if (r != null) {
                    isEnable = (Boolean) r.get("IS_ENABLE");
                    isLocal = (Boolean) r.get("IS_LOCAL");
                    // Unlike the database path, null columns are copied as null here, so later
                    // equals calls on these fields can throw.
                    mailboxStore = (String)r.get("MAILBOX_STORE");
                    mStoreDN = (String)r.get("MAILBOX_STORE_DN");
                    aDomainDN = (String)r.get("ARCHIVE_DOMAIN_DN");
                    if((fcLayoutField.getDomainName() != null) && (!fcLayoutField.getDomainName().equals(""))) {
                        ArrayList<FcOption> fcRemoteDomainList = FcLayoutUtil.getRemoteDomainDetails(fcLayoutField.getDomainName(),fcLayoutField.getAdventNetResourceBundle());
                        setFcRemoteDomainList(fcRemoteDomainList);
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else {
            this.init(fcComponentJsonObject);
        }
    }

    /**
     * Initializes the FcArchiveMailbox component from JSON.
     *
     * @param fcComponentJsonObject JSONObject containing properties of the
     * FcArchiveMailbox.
     */
    @Override
    public void init(JSONObject fcComponentJsonObject) {
        try {
            isEnable = fcComponentJsonObject.getBoolean("isEnable");
            isLocal = fcComponentJsonObject.getBoolean("isLocal");
            mailboxStore = fcComponentJsonObject.getString("mailboxStore");
            mStoreDN = fcComponentJsonObject.getString("mStoreDN");
            aDomainDN = fcComponentJsonObject.getString("aDomainDN");

            // Options are appended to the existing list, so calling this on an already filled
            // component adds duplicates. Any missing key stops parsing at that point and leaves
            // earlier fields set.
            JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("remoteDomainList");
            for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                fcRemoteDomainList.add(fcOption);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the FcArchiveMailbox component into JSON.
     *
     * @return The serialized JSONObject.
     */
    @Override
    public JSONObject serializeToJSONObject() {
        // Serialize the fields into JSONObject
        JSONObject fcArchiveMailboxJsonObject = new JSONObject();
        try {
            fcArchiveMailboxJsonObject.put("mailboxStore", mailboxStore);
            fcArchiveMailboxJsonObject.put("isLocal", isLocal);
            fcArchiveMailboxJsonObject.put("isEnable", isEnable);
            fcArchiveMailboxJsonObject.put("mStoreDN",mStoreDN);
            fcArchiveMailboxJsonObject.put("aDomainDN",aDomainDN);
            JSONArray fcOptionArray = new JSONArray();
            for (int i = 0; i < fcRemoteDomainList.size(); i++) {
                FcOption fcOption = fcRemoteDomainList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }
            fcArchiveMailboxJsonObject.put("remoteDomainList", fcOptionArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcArchiveMailboxJsonObject;
    }

    /**
     * Adds a row to the layout component table to store
     * the value of the FcArchiveMailbox.
     *
     * @param fcFieldRow Row of the corresponding LAYOUT_FIELD.
     * @param dataObj DataObject for the persistent layer.
     * @throws DataAccessException If it is not able to add the row.
     */
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        // add components detail
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("IS_ENABLE", isEnable);
        r.set("IS_LOCAL", isLocal);
        r.set("MAILBOX_STORE", mailboxStore);
        r.set("MAILBOX_STORE_DN", mStoreDN);
        r.set("ARCHIVE_DOMAIN_DN", aDomainDN);
        dataObj.addRow(r);
    }

    /**
     * Compares the values of FcArchiveMailbox (fromClientValue) to the
     * values of the corresponding component in the other fcLayoutField.
     *
     * @param toClientField The fcLayoutField to be compared with.
     * @return True if the value of FcArchiveMailbox is modified.
     */
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        FcArchiveMailbox toClientC = (FcArchiveMailbox) toClientField.getIComponent();
        boolean toClientEnable = toClientC.getIsEnable();
        boolean fromClientEnable = this.getIsEnable();
        String toClientStore = toClientC.getMStoreDN();
        String  fromClientStore = this.getMStoreDN();
        String toClientDomain = toClientC.getADomainDN();
        String fromClientDomain = this.getADomainDN();
        // Only the enable flag and the two DNs are compared; mailboxStore and isLocal are display
        // and derived values and do not count as a change. The cast assumes the other field holds
        // an FcArchiveMailbox.
        if (fromClientEnable != toClientEnable
                || (!fromClientStore.equals(toClientStore))
                || (!fromClientDomain.equals(toClientDomain))) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Applies the property of the corresponding template component
     * to this component.
     *
     * @param userDataField <code>FcLayoutField</code> object
     * containing the properties of the FcArchiveMailbox widget.
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Template values are copied only when the user field's component id is 75; other
        // components leave this one unchanged.
        if (componentId.intValue() == 75) {
            FcArchiveMailbox userC = (FcArchiveMailbox) userDataField.getIComponent();
            String mbStore = userC.getMailboxStore();
            Boolean isLoc = userC.getIsLocal();
            Boolean isEnab = userC.getIsEnable();
            String mbStoreDN = userC.getMStoreDN();
            String archDomainDN = userC.getADomainDN();
            this.setMailboxStore(mbStore);
            this.setIsLocal(isLoc);
            this.setIsEnable(isEnab);
            this.setMStoreDN(mbStoreDN);
            this.setADomainDN(archDomainDN);
        }
    }

    /**
     * Overrides the Component#setAttributesToAD(FcLayoutField, boolean) method.
     *
     * @param fcLayoutField The fcLayoutField containing FcArchiveMailbox.
     * @param isModification true if it is during user modification.
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        this.setAttributesToAD(fcLayoutField, isModification, null);
    }

    /**
     * Overrides the Component#setAttributesToAD(FcLayoutField, boolean, Properties) method.
     *
     * @param fcLayoutField The fcLayoutField containing FcArchiveMailbox.
     * @param isModification true if it is during user modification.
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // The layout field must carry at least two attributes: index 0 is the mailbox store and
        // index 1 the archive domain, as in every method here.
        FcAttributes fcAttribute = fcAttributesList.get(0);
        FcAttributes fcAttribute1 = fcAttributesList.get(1);
        // On creation an empty value writes nothing to either attribute; on modification the
        // current values are written so that clearing them takes effect.
        if ((!isModification) && this.hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
            fcAttribute1.setAttributeValue(null);
        } else {
            String aDomainDN = this.getADomainDN();
            fcAttribute.setAttributeValue(this.getMStoreDN());
            // The value "0" in aDomainDN means no remote archive domain; it is written to the
            // directory as an empty string rather than the literal "0".
            if (aDomainDN.equals("0")) {
                aDomainDN = "";
            }
            fcAttribute1.setAttributeValue(aDomainDN);
        }
        if (configProps != null) {
            String mbStoreLdapName = fcAttribute.getAttribLdapName();
            String remoteArchiveLdapName = fcAttribute1.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
            // Both lists are read from configProps without null checks, so any caller passing
            // configProps must supply "csvLdapNames" and "selectedLdapNames".
            if (csvLdapNames.contains(mbStoreLdapName) && (!selectedLdapNames.contains(mbStoreLdapName))) {
                this.dontUpdateAttributeInAD(fcAttribute);
                // When the mailbox store column is skipped from a CSV and no remote domain is set,
                // the archive domain attribute is skipped too, so neither half of the pair is
                // written alone.
                if(this.aDomainDN.equals("0")) {
                    this.dontUpdateAttributeInAD(fcAttribute1);
                }
            }
            if (csvLdapNames.contains(remoteArchiveLdapName) && (!selectedLdapNames.contains(remoteArchiveLdapName))) {
                this.dontUpdateAttributeInAD(fcAttribute1);
                // Symmetrically, when the remote domain column is skipped and no local store is
                // chosen, the store attribute is left untouched as well.
                if(mStoreDN.equals("")) {
                    this.dontUpdateAttributeInAD(fcAttribute);
                }
            }
        }
    }

    /**
     * Overrides the Component#setValueForBulkDisplay(fcLayoutField, prop) method.
     *
     * @param fcLayoutField The fcLayoutField containing FcArchiveMailbox.
     * @param prop Properties of the account.
     */
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        FcAttributes fcAttribute1 = fcAttributesList.get(1);
        if (this.hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
            fcAttribute1.setAttributeValue(null);
        } else {
            String mStoreDN = this.getMStoreDN();
            String aDomainDN = this.getADomainDN();
            // An mStoreDN of "0" marks the auto-select mailbox choice, so the bulk display shows
            // the localized auto-select text instead of "0".
            if (mStoreDN.equals("0")) {
                mStoreDN = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
            }
            // A "0" archive domain is shown as no value, and an empty store DN is likewise cleared
            // to null, so only real selections are displayed.
            if (aDomainDN.equals("0")) {
                aDomainDN = null;
            }
            if (mStoreDN.equals("")) {
                mStoreDN = null;
            }
            fcAttribute.setAttributeValue(mStoreDN);
            fcAttribute1.setAttributeValue(aDomainDN);
        }
    }

    /**
     * Overrides Component#fillValuesFromCSV(FcLayoutField, Vector, Vector, ArrayList, Properties) method.
     * 
     * @param headerVector The vector containing the header value.
     * @param fcLayoutField The fcLayoutField containing FcArchiveMailbox.
     * @param valueVector The vector containing the value corresponding to the header value.
     * @param filledheaders Comprises the already filled headers.
     * @param prop Properties of the account.
     *
     * @return True if the value of FcArchiveMailbox is filled from the CSV.
     *
     * @throws Exception If it is not able to fill the properties of the FcArchiveMailbox
     * object with the value from the CSV.
     */
    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        boolean isFilled = false;
        boolean isRemote = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_mailbox_store = fcAttributesList.get(0);
        FcAttributes fcAttr_archive_domain = fcAttributesList.get(1);
        String autoText = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
        for (int i = 0; i < headerVector.size(); i++) {//Loops over the headers
            String headerLdapName = headerVector.get(i).toString();
            if (fcAttr_mailbox_store.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
                String ms = valueVector.get(i).toString();
                isEnable = true; //If mailbox is changed, select enable checkbox
                // isRemote is only set once an archive domain header has been read, so the order
                // of CSV columns matters: a non-empty domain seen first makes a later store column
                // be ignored, while a domain seen after the store column clears the store values
                // afterwards.
                if (ms.equals("") && (!isRemote)) { //If empty maibox store name, select the Auto select mailbox
                    mailboxStore = autoText;
                    mStoreDN = "0";
                    isLocal = true;
                } else if (!isRemote) {           //If mailbox store name is given assign it to mailboxStore and mStoreDN
                    mailboxStore = ms;
                    mStoreDN = ms;
                    isLocal = true;
                }
                filledheaders.add(headerLdapName);
                isFilled = true;
            } else if (fcAttr_archive_domain.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
                isEnable = true;//If archive domain changed, select enable checkbox
                aDomainDN = valueVector.get(i).toString();
                // An empty domain cell is stored as "0", the marker for no remote domain, which
                // hasEmptyValue and the AD writers rely on.
                if (aDomainDN.equals("")) {//If empty remote domain, fill 0
                    aDomainDN = "0";
                } else {
                    // A remote domain excludes a local store, so the store name and DN are cleared
                    // and isLocal is set to false.
                    isRemote = true;//If remote domain name is given, fill appropriate details
                    mailboxStore="";
                    mStoreDN = "";
                    isLocal = false;
                }
                filledheaders.add(headerLdapName);
                isFilled = true;
            }
        }
        return isFilled;
    }

    /**
     * Overrides Component#addRowForBulkMgmt(FcLayoutField, DataObject, Long, Integer, Long) method.
     *
     * @param fcLayoutField The fcLayoutField containing FcArchiveMailbox.
     * @param dataObj DataObject for the persistent data-structure.
     * @param objectIndexId ID of the user to be created.
     * @param objectIndexType Type of the object index.
     * @param templateCategoryId The CATEGORY_ID of the form.
     *
     * @throws DataAccessException If the data-row is not added to DataObject.
     */
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

        FcAttributes fcAttr_mailbox_store = fcAttributesList.get(0);
        FcAttributes fcAttr_archive_domain = fcAttributesList.get(1);

        // Check for custom field
        if (fcLayoutField.getIsCustomField() == false) {
            // Whether empty or not, a bulk row keyed by object index id and type is reused or
            // created; an empty value stores nulls in both columns.
            if (this.hasEmptyValue()) {
                String bulkLayoutTableName = fcAttr_mailbox_store.getBulkLayoutTableName();
                if ((bulkLayoutTableName != null) && (bulkLayoutTableName.equals("") == false)) {
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                    if (row == null) {
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        dataObj.addRow(row);
                    }
                    row.set(fcAttr_mailbox_store.getAttribColumnName(), null);
                    row.set(fcAttr_archive_domain.getAttribColumnName(), null);
                    dataObj.updateRow(row);
                }
            } else {
                String bulkLayoutTableName = fcAttr_mailbox_store.getBulkLayoutTableName();
                if ((bulkLayoutTableName != null) && (bulkLayoutTableName.equals("") == false)) {
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                    if (row == null) {
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        dataObj.addRow(row);
                    }
                    row.set(fcAttr_mailbox_store.getAttribColumnName(), mStoreDN);
                    row.set(fcAttr_archive_domain.getAttribColumnName(), aDomainDN);
                    dataObj.updateRow(row);
                }
            }
        }
    }

    /**
     * Overrides Component#fillFromBulkLayoutTable(FcLayoutField, DataObject, Long, Properties) method.
     *
     * @param fcLayoutField The fcLayoutField containing FcArchiveMailbox.
     * @param dataObj DataObject from the persistent layer.
     * @param templateCategoryId The category ID of the template.
     * @param prop Properties of the account.
     *
     * @return True if the val of FcArchiveMailbox is filled.
     *
     * @throws DataAccessException If the property of the FcArchiveMailbox instance
     * is not able to set.
     */
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_mailbox_store = fcAttributesList.get(0);
        FcAttributes fcAttr_archive_domain = fcAttributesList.get(1);
        String bulkLayoutTableName = fcAttr_mailbox_store.getBulkLayoutTableName();
        // Reading requires a named bulk table present in a non-empty DataObject; only its first
        // row is used.
        if (!((bulkLayoutTableName == null) || (bulkLayoutTableName.equals("")) || (dataObj.isEmpty())) && (dataObj.containsTable(bulkLayoutTableName))) {
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if (row != null) {
                // hasValue only reports that a column was non-null; the field values are refreshed
                // from the row even when both are null.
                if ((row.get(fcAttr_mailbox_store.getAttribColumnName()) != null) || (row.get(fcAttr_archive_domain.getAttribColumnName()) != null)) {
                    hasValue = true;
                }
                this.mStoreDN = (row.get(fcAttr_mailbox_store.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_mailbox_store.getAttribColumnName()));
                this.aDomainDN = (row.get(fcAttr_archive_domain.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_archive_domain.getAttribColumnName()));
                // The row stores empty strings for null columns, so the component counts as
                // enabled only if at least one of the two columns held text.
                if ((mStoreDN.equals("") && (aDomainDN.equals(""))) == false) {
                    isEnable = true;
                    if (!mStoreDN.equals("")) {
                        this.isLocal = true;
                        String mStore = FcLayoutUtil.getDisplayNameFromDN(mStoreDN);
                        if (mStoreDN.equals("0")) {//if mailbox store is auto select
                            mailboxStore = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
                        } else {
                            mailboxStore = mStore;
                        }
                    }
                    // A non-"0" domain wins over any store just read, clearing the store so only
                    // one of local store or remote domain stays set; an empty domain also counts
                    // as non-"0" here.
                    if (!this.aDomainDN.equals("0")) {//if remote domain is given
                        isLocal = false;
                        this.mailboxStore = "";
                        this.mStoreDN = "";
                    }
                }
            }
        }
        return hasValue;
    }

    /**
     * @return True if the representative value of FcArchiveMailbox is "empty"
     * (that is, empty String).
     */
    @Override
    public boolean hasEmptyValue() {
        // if Archive Mailbox is "not enabled" by the Admin -> "empty value"
        if (!this.isEnable) {
            return true;
        } else {
            // if mStoreDN is empty and no remote domain is set
            if (this.mStoreDN.equals("") && (this.aDomainDN.equals("0"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overrides Component#setValuesFromAD(FcLayoutField, FcFormDataContainer, Properties, Properties, boolean) method.
     *
     * @param fcLayoutField The FcArchiveMailbox
     * @param adDataContainer Map containing the attributes and the corresponding
     * values of the existing user.
     * @param valuesList Properties containing the attribute values keyed by LDAP name.
     * @param prop additionalProperties Containing properties of the account.
     * @param showADValue Determines whether to show AD value.
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_mailbox_store = fcAttributesList.get(0);
        FcAttributes fcAttr_archive_domain = fcAttributesList.get(1);
        ArrayList valueList_MailboxStore = (ArrayList) valuesList.get(fcAttr_mailbox_store.getAttribLdapName());
        ArrayList valueList_ArchiveDomain = (ArrayList) valuesList.get(fcAttr_archive_domain.getAttribLdapName());
        String ad_mailbox_store = null;
        String ad_archive_domain = null;
        String mStore="";
        boolean ad_is_enable = false;
        boolean ad_is_local = false;
        // Only the first value of each multi-valued directory attribute is used; a missing
        // attribute is treated as an empty string.
        ad_mailbox_store = ((valueList_MailboxStore != null) ? (String) valueList_MailboxStore.get(0) : "");
        if (!ad_mailbox_store.equals("")) {
            ad_is_enable = true;
        }
        mStore = FcLayoutUtil.getDisplayNameFromDN(ad_mailbox_store);
        ad_archive_domain = ((valueList_ArchiveDomain != null) ? (String) valueList_ArchiveDomain.get(0) : "");
        // Here a present archive domain sets ad_is_local to true, the opposite of the CSV and bulk
        // paths, and clears the mailbox store so only the remote domain is kept.
        if (!ad_archive_domain.equals("")) {
            ad_is_local = true;
            ad_is_enable = true;
            ad_mailbox_store = "";
            mStore = "";
        } else {
            ad_archive_domain = "0";
        }

        // When the directory shows no archive, this component may be switched to auto-select by
        // checkCrossMdbVersion; "msExchVersion" must be a Long in prop.
        if (!ad_is_enable) { // check for cross version mdb
            Integer exVersion = ExchangeUtil.getExchType(ExchangeUtil.getExchangeVersion((Long) prop.get("msExchVersion")));
            String domain = (String) prop.get("domainName");
            this.checkCrossMdbVersion(exVersion, domain, rb);
        }
        // The AD values go into a clone so the container holds the directory state separately,
        // while this component is overwritten only when showADValue is set and the directory had
        // an archive.
        FcLayoutField adField = fcLayoutField.clone();
        ((FcArchiveMailbox) adField.getIComponent()).setIsEnable(ad_is_enable);
        ((FcArchiveMailbox) adField.getIComponent()).setIsLocal(ad_is_local);
        ((FcArchiveMailbox) adField.getIComponent()).setMailboxStore(mStore);
        ((FcArchiveMailbox) adField.getIComponent()).setMStoreDN(ad_mailbox_store);
        ((FcArchiveMailbox) adField.getIComponent()).setADomainDN(ad_archive_domain);
        adDataContainer.put(adField.getFieldId(), adField);
        if (showADValue && ad_is_enable) {
            this.setIsEnable(ad_is_enable);
            this.setIsLocal(ad_is_local);
            this.setMailboxStore(mStore);
            this.setMStoreDN(ad_mailbox_store);
            this.setADomainDN(ad_archive_domain);
        }
    }
    
    /**
     * The display text for the FcArchiveMailbox field in "form" page.
     *
     * @param rb AdventnetResouceBundle containing the internationalization messages.
     * @param canAddHelpTxt Whether the Help Text can be added.
     *
     * @return String containing the display text for the field in
     * the "form" page.
     */
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // Display prefers the mailbox store name; the remote domain is shown only when no store
        // name is set, and "-" when neither is.
        String aDomain = FcLayoutUtil.getDisplayNameFromDN(aDomainDN);
        String returnValue = "";
        if (this.mailboxStore.equals("") && aDomain.equals("")) {
            returnValue = "-";
        } else if (!this.mailboxStore.equals("")) {
            returnValue = rb.getString("admp.mgmt.fc_layout.component_text.selected_mailbox_store") +
                    " : \"" + this.mailboxStore + "\"";
        } else {
            returnValue = rb.getString("admp.mgmt.fc_layout.component_text.selected_remote_domain") +
                    " : \"" + aDomain + "\"";
        }
        return returnValue;
    }

    /**
     * The display text for the FcArchiveMailbox when the
     * field is currently unselected. Returns empty string for
     * FcArchiveMailbox.
     *
     * @param rb AdventnetResouceBundle containing the internationalization messages.
     * @param canAddHelpTxt Whether the Help Text can be added.
     *
     * @return String containing the display text for the field in
     * the "form" page.
     */
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        return "";
    }

    /**
     * Check in accounts of cross mailbox database version.
     *
     * @param exVersion The version type of the exchange server edition.
     * @param domainName The domain name.
     * @param rb AdventnetResouceBundle containing the internationalization messages.
     */
    public void checkCrossMdbVersion(int exVersion, String domainName, AdventNetResourceBundle rb) {
        // The check applies only when no remote archive domain is chosen.
        if (this.aDomainDN.equals("0")) {
            int archVersion = ExchangeUtil.getMailboxStoreType(this.mStoreDN, domainName);
            // Only stores with a type above 2007 whose type differs from the user's Exchange type
            // trigger the reset to auto-select, marked by mStoreDN "0" with no remote domain.
            if (archVersion > 2007 && exVersion != archVersion) {
                this.isEnable = true;
                this.isLocal = true;
                this.mailboxStore = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
                this.mStoreDN = "0";
                this.aDomainDN = "0";
            }
        }
    }

    // Setters and Getters
    /**
     * Sets the value of the archive isEnable.
     *
     * @param isEnab The value of archive isEnable.
     */
    public void setIsEnable(boolean isEnab) {
        this.isEnable = isEnab;
    }

    /**
     * Gets the value of archive isEnable.
     *
     * @return True if archive isEnable is true.
     */
    public boolean getIsEnable() {
        return this.isEnable;
    }

    /**
     * Sets the value of the mailbox store.
     *
     * @param mbStore The value of mailbox store.
     */
    public void setMailboxStore(String mbStore) {
        // A null store name is ignored so mailboxStore never becomes null through this setter; the
        // DN setters have no such guard.
        if (mbStore != null) {
            this.mailboxStore = mbStore;
        }
    }

    /**
     * Gets the value of mailbox store.
     *
     * @return The value of mailbox store.
     */
    public String getMailboxStore() {
        return this.mailboxStore;
    }

    /**
     * Sets the value of archive isLocal.
     *
     * @param isLoc The value of archive isLocal.
     */
    public void setIsLocal(boolean isLoc) {
        this.isLocal = isLoc;
    }

    /**
     * Gets the value of archive isLocal.
     *
     * @return True if archive isLocal is true.
     */
    public boolean getIsLocal() {
        return this.isLocal;
    }

    /**
     * @return Returns the mStoreDN
     */
    public String getMStoreDN() {
        return mStoreDN;
    }

    /**
     * @param dn The mStoreDN to set.
     */
    public void setMStoreDN(String dn) {
        this.mStoreDN = dn;
    }

    /**
     * @return Returns the aDomainDN.
     */
    public String getADomainDN() {
        return aDomainDN;
    }

    /**
     * @param dn The aDomainDN to set.
     */
    public void setADomainDN(String dn) {
        this.aDomainDN = dn;
    }
    
    /**
     * @param fcRemoteDomainList The remote domain list to set.
     */
    public void setFcRemoteDomainList(ArrayList<FcOption> fcRemoteDomainList){
        this.fcRemoteDomainList = fcRemoteDomainList;
    }
    
    /**
     * @return Returns the fcRemoteDomainList
     */
    public ArrayList<FcOption> getFcRemoteDomainList() {
        return fcRemoteDomainList;
    }
}
