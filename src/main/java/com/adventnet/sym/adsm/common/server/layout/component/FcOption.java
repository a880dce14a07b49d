/*
 * Represents one choice in a layout component: a value, a display label and a selected flag that
 * starts true unless a constructor sets it. It converts to and from a JSON object with value,
 * label and isSelected keys, and clone makes its copy by round-tripping through that form. equals
 * and hashCode use value and label only, while isEquals also compares the flag and ignores case.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FcOption {
	private String value = "";
	private String label = "";
	private boolean isSelected = true;
	
	public FcOption() {
	}
	
	public FcOption(String value, String label) {
		this.value = value;
		this.label = label;
	}
	
	public FcOption(String value, String label, boolean isSelected) {
		this.value = value;
		this.label = label;
		this.isSelected = isSelected;
	}
	
	/**
	 * A missing isSelected key reads as false, while a missing value or label throws; fields
	 * assigned before the missing key keep their new values and the rest keep their defaults.
	 */
	public FcOption(JSONObject jsonObject) {
		try {
			this.value = jsonObject.get("value").toString();
			this.label = jsonObject.get("label").toString();
			this.isSelected = jsonObject.optBoolean("isSelected");
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}
	
	  @Override
	    public FcOption clone() {
	        FcOption toReturnOption = null;
	        try {
	            JSONObject tempJson = this.serializeToJSONObject();
	            // Returns null if the JSON round trip fails.
	            toReturnOption = new FcOption(tempJson.get("value").toString(),tempJson.get("label").toString(),tempJson.getBoolean("isSelected"));
	        } catch (JSONException ex) {
	            ex.printStackTrace();
	        }
	        return toReturnOption;
	    }

	public JSONObject serializeToJSONObject() {

		JSONObject fcOptionJsonObject = new JSONObject();

		try {
			fcOptionJsonObject.put( "value", value );
			fcOptionJsonObject.put( "label", label );
			fcOptionJsonObject.put( "isSelected", isSelected );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		return fcOptionJsonObject;

	}
        
        public boolean isEquals(FcOption fcOption){
            String label = fcOption.getLabel();
            String value = fcOption.getValue();
            boolean isSelected = fcOption.getIsSelected();
            // The two flag tests together require equal flags: true/true and false/false pass,
            // true/false fails. Label and value ignore case, so ("P1", "Pkg") matches ("p1",
            // "PKG") here but not under equals.
            if(label.equalsIgnoreCase(this.label) && value.equalsIgnoreCase(this.value) && (!isSelected || this.isSelected) && (!this.isSelected || isSelected)){
                return true;
            }
            return false;
        }
	
	/**
	 * Null is ignored, so this setter never makes the value null; setLabel below follows the same
	 * rule.
	 */
	public void setValue(String userValue) {
		  if(userValue != null)
		{
		this.value = userValue;
	}
	}
	
	public void setLabel(String userValue) {
		if(userValue != null)
		{
		this.label = userValue;
	}
	}
	
	public void setIsSelected(boolean userValue) {
		this.isSelected = userValue;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getLabel() {
		return label;
    }
	
	public boolean getIsSelected() {
		return this.isSelected;
	}
	
	public boolean isValueExistsInOUList( ArrayList ouList ) {

        String value = this.getValue();
        boolean isExists = false;
	if( ouList != null)
	{
        // Returns true when the value ends with any list entry, ignoring case; for example, a
        // value of "OU=Sales,DC=ex" matches the entry "dc=ex". A null list gives false, and each
        // entry must be a String.
        for (int i = 0; i < ouList.size(); i++) {
            String ouListDN = (String) ouList.get(i);
			if(value.toLowerCase().endsWith(ouListDN.toLowerCase())){
			    return true;
			}
			isExists = false;
        }
	}
	return isExists;
	}
	
	@Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FcOption fcOption = (FcOption) o;
        // Ignores the selected flag, so a selected and an unselected option with the same value
        // and label are equal and hash alike.
        return value.equals(fcOption.value) && label.equals(fcOption.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, label);
    }
	
    
}
