/*
 * Restricts the popup-field condition check to the request's "container" property and treats
 * option rows as unit values that may include their child units. Two marker rows, "excludeChildOU"
 * and "selectedDomainName", sit in the option list beside the real values and are kept out of the
 * comparison.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRequesterOUPopUp extends WFPopUpFields 
{

    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId, Hashtable requestdetails, String PropertyName, AdventNetResourceBundle rb)
    {
        try {
            String value = (String) requestdetails.get(PropertyName);
            if (value == null)
                return false;
            value = rb.getString(value);
            Boolean isMultiple = (Boolean) valueObj.get("isMultiple");
            JSONArray multipleInput = (JSONArray) valueObj.get("multipleInput");
            int multipleInputLength = multipleInput.length();
            int isNotCount = 0;
            int isNotContains = 0;

            // For any other property no row is compared, so criteria 2 and 4 are true only when
            // the row list is empty, and criteria 1 and 3 are false.
            if (PropertyName.equalsIgnoreCase("container")) {
                boolean excludeChildOU = false;
                // The flag is the boolean stored in the marker row's "label". With no marker row,
                // children are included.
                for (int i = 0; i < multipleInputLength; i++) {
                    JSONObject multipleInputRow = (JSONObject) multipleInput.get(i);
                    String rowvalue = rb.getString((String) multipleInputRow.get("value"));
                    if (rowvalue.equalsIgnoreCase("excludeChildOU")) {
                        excludeChildOU = multipleInputRow.getBoolean("label");
                        break;
                    }
                }

                for (int i = 0; i < multipleInput.length(); i++) {
                    JSONObject multipleInputRow = (JSONObject) multipleInput.get(i);
                    String rowvalue = rb.getString((String) multipleInputRow.get("value"));
                    if (rowvalue.equalsIgnoreCase("excludeChildOU") || rowvalue.equalsIgnoreCase("selectedDomainName")) {
                        // Marker rows are subtracted from the length so that the final
                        // all-unmatched test counts only value rows: three rows with one marker
                        // need two misses.
                        multipleInputLength = multipleInputLength - 1;
                        continue;
                    }

                    switch (matchCriteriaId) {
                        case 1:
                        case 3:
                            if (excludeChildOU) {
                                if (value.equals(rowvalue)) {
                                    return true;
                                }
                            }
                            else {
                                // Without the flag, a request value that ends with the row value
                                // matches, so "a,b" matches row "b". With the flag, only an exact
                                // match counts.
                                if (value.endsWith(rowvalue)) {
                                    return true;
                                }
                            }
                            break;

                        case 2:
                        case 4:
                            if (excludeChildOU) {
                                if (!value.equals(rowvalue)) {
                                    isNotCount++;
                                    // Both counters move together, so criteria 2 and 4 give the
                                    // same answer here.
                                    isNotContains++;
                                }
                            }
                            else {
                                if (!value.endsWith(rowvalue)) {
                                    isNotCount++;
                                    isNotContains++;
                                }
                            }
                            break;
                    }
                }
            }
            if (matchCriteriaId == 2 && isNotCount == multipleInputLength)
                return true;
            else if (matchCriteriaId == 4 && isNotContains == multipleInputLength)
                return true;
            else
                return false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
