/*
 * Extends the additional e-mail address component with a list of dial plan policy options. Both
 * init overloads run the parent's init, then fill the list from FcLayoutUtil using the field's
 * domain name when one is set, or otherwise from the dialPlanPolicies array in the component JSON.
 * serializeToJSONObject writes that array under the same key, next to the FcOption list. A
 * serialized component can therefore be rebuilt without a domain name. applyTemplate copies only
 * the option list from a user field, leaving the policies as they were.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcAdditionalEmailAddressWithEum extends FcAdditionalEmailAddress {

    /**
     * Starts empty and stays empty when neither the domain lookup nor the JSON supplies policies.
     */
    private ArrayList<FcOption> dialPlanPolicies = new ArrayList<FcOption>();

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField, fcComponentJsonObject);
        // A non-empty domain name takes precedence, and the JSON array is read only when no domain
        // is set. A null lookup result is ignored by setDialPlanPolicies.
        if (fcLayoutField.getDomainName() != null && !fcLayoutField.getDomainName().equals("")) {
            setDialPlanPolicies(FcLayoutUtil.getExchVoicePolicyDetails(fcLayoutField.getDomainName(), fcLayoutField.getAdventNetResourceBundle()));
        } else if(fcComponentJsonObject != null && fcComponentJsonObject.has("dialPlanPolicies")) {
            ArrayList<FcOption> policyList = new ArrayList<FcOption>();
            JSONArray policyJSONArray = fcComponentJsonObject.getJSONArray("dialPlanPolicies");
            if(policyJSONArray != null) {
                for(int i = 0; i< policyJSONArray.length(); i++) {
                    JSONObject policy = policyJSONArray.getJSONObject(i);
                    // Each array element must carry value, label and isSelected keys, matching
                    // what serializeToJSONObject writes for each option.
                    policyList.add(new FcOption(policy.getString("value"), policy.getString("label"),policy.getBoolean("isSelected")));
                }
            }
            setDialPlanPolicies(policyList);
        }
    }

    @Override
    public void init(DataObject dataObj, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Same policy loading as the two-argument init; changes to one must be made in both.
        super.init(dataObj, fcLayoutField, fcComponentJsonObject);
        if (fcLayoutField.getDomainName() != null && !fcLayoutField.getDomainName().equals("")) {
            setDialPlanPolicies(FcLayoutUtil.getExchVoicePolicyDetails(fcLayoutField.getDomainName(), fcLayoutField.getAdventNetResourceBundle()));
        } else if(fcComponentJsonObject != null && fcComponentJsonObject.has("dialPlanPolicies")) {
            ArrayList<FcOption> policyList = new ArrayList<FcOption>();
            JSONArray policyJSONArray = fcComponentJsonObject.getJSONArray("dialPlanPolicies");
            if(policyJSONArray != null) {
                for(int i = 0; i< policyJSONArray.length(); i++) {
                    JSONObject policy = policyJSONArray.getJSONObject(i);
                    policyList.add(new FcOption(policy.getString("value"), policy.getString("label"),policy.getBoolean("isSelected")));
                }
            }
            setDialPlanPolicies(policyList);
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject fcAdditionalEmailAddressesJsonObject = new JSONObject();
        try {
            JSONArray fcOptionArray = new JSONArray();
            // The inherited option list is written under the "FcOption" key, one serialized object
            // per option in list order.
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption fcOption = fcOptionList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }
            fcAdditionalEmailAddressesJsonObject.put("FcOption", fcOptionArray);

            //Serialise dialPlanPolicies in component
            JSONArray fcDialPlanOptionList = new JSONArray();
            for (int i = 0; i < dialPlanPolicies.size(); i++) {
                FcOption fcOption = dialPlanPolicies.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcDialPlanOptionList.put(fcOptionJsonObject);
            }
            // This key matches the one both init overloads read, so the policies survive a
            // serialize and init round trip.
            fcAdditionalEmailAddressesJsonObject.put("dialPlanPolicies", fcDialPlanOptionList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcAdditionalEmailAddressesJsonObject;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Only a user field whose component id is 58 is copied. The cast assumes that field holds
        // this component type.
        if (componentId.intValue() == 58) {
            FcAdditionalEmailAddressWithEum userC = (FcAdditionalEmailAddressWithEum) userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            logg.log(Level.INFO, " User Value updated over the template value for FcAdditionalEmailAddressWithEum ");
            // The whole option list is replaced by the user's list, and the dial plan policies are
            // not copied.
            setFcOptionList(userValue);
        }
    }

    public void setDialPlanPolicies(ArrayList<FcOption> userValue) {
        // A null argument is ignored, so the previous list, at first the empty default, is kept.
        if (userValue != null) {
            this.dialPlanPolicies = userValue;
        }
    }

    public ArrayList<FcOption> getDialPlanPolicies() {
        return dialPlanPolicies;
    }
}
