/*
 * Handles a multi-select field whose options are Office 365 objects, each an FcOption of object id
 * and display label. Directory values arrive as ids. getDisplayLabelAndADValueFromIdentity turns
 * them into options by searching the users, groups and contacts tables in turn. setValuesFromAD
 * places the result in a cloned field and, when allowed, in this component. The selected labels
 * are joined for rule display, and the field offers no input list and matches no condition.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class FcO365Objects extends FcMultipleSelection{

    @Override
    public void init(FcLayoutField fcLayoutField) {
        this.init(fcLayoutField, new JSONObject());
    }
    
    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField, fcComponentJsonObject);
    }

    /**
     * Takes the user's option list over the template's only when the user field's component id is
     * 158. Otherwise the template options stay.
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField)
    {
        Long componentId = userDataField.getComponentId();
        if(componentId.intValue() == 158)
        {
            FcO365Objects userC = (FcO365Objects) userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            logg.log(Level.INFO," User Value updated over the template value for o365 object");
            this.setFcOptionList(userValue);
        }
    }

    /**
     * Joins option labels with ", " in list order. For example, labels A and B give "A, B". An
     * empty list uses the no-objects text.
     */
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {
        if (this.fcOptionList.size() == 0) {
            return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        }
        String commaSeparatedValue = "";
        for (int i = 0; i < this.fcOptionList.size(); ++i)
        {
            if (i != 0) {
                commaSeparatedValue += ", ";
            }
            FcOption fcOption = this.fcOptionList.get(i);
            commaSeparatedValue += fcOption.getLabel();
        }
        return commaSeparatedValue;
    }

    /**
     * Only the first attribute is read. Its ids become options, which are set on a clone of the
     * field stored in adDataContainer under the field id. With showADValue the options are also
     * copied here when this component has none. Any exception is printed, and the remaining steps
     * are skipped.
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        try {
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            FcAttributes fcAttr = fcAttributesList.get(0);
            ArrayList valueList = (ArrayList) valuesList.get(fcAttr.getAttribLdapName());
            fcAttr.getAttribLdapName();
            ArrayList<FcOption> ad_Value = new ArrayList<FcOption>();
            if (valueList != null && !valueList.isEmpty()) {   
                ad_Value = this.getDisplayLabelAndADValueFromIdentity(valueList);
                FcLayoutField adField = fcLayoutField.clone();
                ((FcO365Objects) adField.getIComponent()).setFcOptionList(ad_Value);
                adDataContainer.put(adField.getFieldId(), adField);
                if (showADValue && (this.getFcOptionList() == null || this.getFcOptionList().size() == 0)) {
                    this.setFcOptionList(ad_Value);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Searches O365Users, O365Groups and O365Contacts in that order, each by its own id column,
     * and removes every found id from a working copy. Later tables are therefore queried only for
     * ids still unresolved. The loop stops after the third table or once every id is resolved.
     * Example: for ids u1, g1 and x, users finds u1, groups finds g1, and contacts is queried for
     * x alone. x then appears nowhere in the result. An exception is printed and the options
     * gathered so far are returned.
     */
    public ArrayList<FcOption> getDisplayLabelAndADValueFromIdentity(ArrayList<String> valueList) {
        ArrayList<FcOption> adValueList = new ArrayList<FcOption>();
        try {
            int iteration = 0;
            ArrayList<String> newValuesList = new ArrayList<String>(valueList);
            String[] tables = { "O365Users", "O365Groups", "O365Contacts" };
            String[] columns = { "OBJECT_ID", "GROUP_ID", "OBJECT_ID" };
            do {
                Criteria objectCriteria = new Criteria(Column.getColumn(tables[iteration], columns[iteration]), newValuesList.toArray(), 8);
                SelectQuery objectQuery = new SelectQueryImpl(Table.getTable(tables[iteration]));
                objectQuery.setCriteria(objectCriteria);
                objectQuery.addSelectColumn(Column.getColumn(tables[iteration], columns[iteration]));
                objectQuery.addSelectColumn(Column.getColumn(tables[iteration], "DISPLAY_NAME"));
                final DataObject dObj = CommonUtil.getPersistence().get(objectQuery);
                if (dObj != null && !dObj.isEmpty()) {
                    final Iterator itr = dObj.getRows(tables[iteration]);
                    while (itr.hasNext()) {
                        final Row row = (Row)itr.next();
                        final String objectId = (String)row.get(columns[iteration]);
                        // Labels are HTML-encoded display names. A null or empty result is shown
                        // as "-".
                        String objectDisplayName = ADMPEncoder.encodeHTML((String)row.get("DISPLAY_NAME"));
                        if (objectDisplayName == null || objectDisplayName.isEmpty()) {
                            objectDisplayName = "-";
                        }
                        newValuesList.remove(objectId);
                        FcOption tmpObject = new FcOption(objectId, objectDisplayName);
                        adValueList.add(tmpObject);
                    }
                }
                ++iteration;
            } while (!newValuesList.isEmpty() && iteration <= 2);
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        return adValueList;
    }
    
    /**
     * Returns a new empty list, so this field contributes no inputs.
     */
    @Override
    public ArrayList<AdmpInput> getAdmpInputList() 
    {
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        return admpInputList;
    }

    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {
        String returnValue = rb.getString("admp.popup.common.no_objs_selected");
        if(canAddHelpTxt) {
            returnValue += ". "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
        }
        return returnValue;
    }

    /**
     * Always false, so no match criteria apply to this multi-select field.
     */
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        return false;
    }
}
