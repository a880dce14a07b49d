/*
 * Holds mail-forwarding settings: a forward-to option, a forward address and its display name as
 * strings, plus a flag for delivering to the mailbox as well as forwarding. init(JSONObject) and
 * serializeToJSONObject share four keys named after the fields. getAdmpInputList lists the same
 * four as labeled FcOptions, with the flag as text, and fillMgmtRuleValue reads them back by
 * label.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M365MailForwarding extends Component {

    private String forwardToOption = "";
    private String forwardAddress = "";
    private String forwardAddressName = "";
    /**
     * Starts false. Both readers parse it with Boolean.valueOf(String), so only the text true, in
     * any case, gives true, and anything else, such as "yes" or "1", gives false.
     */
    private Boolean deliverToMailboxAndForward = false;

    /**
     * A missing key throws JSONException, which is printed, so the fields read before it take the
     * new values and the rest keep their old ones.
     */
    public void init(JSONObject componentJsonObject) {
        try {
            this.forwardToOption = componentJsonObject.get("forwardToOption").toString();
            this.forwardAddress = componentJsonObject.get("forwardAddress").toString();
            this.forwardAddressName = componentJsonObject.get("forwardAddressName").toString();
            this.deliverToMailboxAndForward = Boolean.valueOf(componentJsonObject.get("deliverToMailboxAndForward").toString());
        } catch (JSONException jsExp) {
            jsExp.printStackTrace();
        }
    }

    public JSONObject serializeToJSONObject() {
        JSONObject disableDeleteJsonObject = new JSONObject();
        try {
            disableDeleteJsonObject.put("forwardToOption", this.forwardToOption);
            disableDeleteJsonObject.put("forwardAddress", this.forwardAddress);
            disableDeleteJsonObject.put("forwardAddressName", this.forwardAddressName);
            disableDeleteJsonObject.put("deliverToMailboxAndForward", this.deliverToMailboxAndForward);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return disableDeleteJsonObject;
    }

    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            // Only the first fieldValues entry is read, and only when it is multiple-valued. An
            // empty array throws, and the catch absorbs it with no field changed.
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                if (admpInput.getIsMultiple()) {
                    ArrayList<FcOption> inputList = admpInput.getMultipleInput();
                    for (FcOption fcOption : inputList) {
                        String label = fcOption.getLabel();
                        // Labels are compared case-insensitively against the field names;
                        // unmatched labels are skipped, and a label repeated in the list leaves
                        // its last value.
                        if(label.equalsIgnoreCase("forwardToOption")) {
                            this.forwardToOption = fcOption.getValue();
                        }
                        if(label.equalsIgnoreCase("forwardAddress")) {
                            this.forwardAddress = fcOption.getValue();
                        }
                        if(label.equalsIgnoreCase("forwardAddressName")) {
                            this.forwardAddressName = fcOption.getValue();
                        }
                        if(label.equalsIgnoreCase("deliverToMailboxAndForward")) {
                            this.deliverToMailboxAndForward = Boolean.valueOf(fcOption.getValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {
            AdmpInput admpInput = new AdmpInput();
            ArrayList<FcOption> inputList = new ArrayList<FcOption>();
            FcOption fcOPtion = new FcOption();

            fcOPtion.setLabel("forwardToOption");
            fcOPtion.setValue(this.forwardToOption);
            inputList.add(fcOPtion);

            fcOPtion = new FcOption();
            fcOPtion.setLabel("forwardAddress");
            fcOPtion.setValue(this.forwardAddress);
            inputList.add(fcOPtion);

            fcOPtion = new FcOption();
            fcOPtion.setLabel("forwardAddressName");
            fcOPtion.setValue(this.forwardAddressName);
            inputList.add(fcOPtion);

            fcOPtion = new FcOption();
            fcOPtion.setLabel("deliverToMailboxAndForward");
            // String.valueOf gives "true" or "false", which fillMgmtRuleValue turns back into the
            // same Boolean.
            fcOPtion.setValue(String.valueOf(this.deliverToMailboxAndForward));
            inputList.add(fcOPtion);

            admpInput.setMultipleInput(inputList);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  admpInputList;
    }
}
