/*
 * Masks values for display. For the EMAIL type, the result keeps up to two leading characters of
 * the local part and of the first domain label, then only the last dot-suffix. Every other type
 * goes to the inherited handler, and the two-argument form passes a null source.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.persistence.metadata.extended.DefaultPiiValueHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomPiiValueHandler extends DefaultPiiValueHandler {
	public String getMaskedValue(Object value, String type) {
		return getMaskedValue(value, type, null);
	}
	
	@Override
	public String getMaskedValue(Object value, String type, Object source) {
		// If matching throws, this still holds the unmasked String.valueOf(value).
		String amskedValue = "";
		try {
			amskedValue = String.valueOf(value);
			if (type != null && type.equalsIgnoreCase("EMAIL")) {
				// Matched case-insensitively. Group
				// 4 is the last dot-suffix only.
				String EMAIL_REGEX = "([a-z0-9][a-z0-9_:.+-]*)@([a-z][a-z0-9_-]*)((\\.[a-z]{2,})+)"; 
				Pattern pat = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pat.matcher(amskedValue);
				// matches() needs the whole string to fit the pattern; otherwise the value is
				// returned as String.valueOf(value).
				if(matcher.matches()) {
					String beforeAt = matcher.group(1);
					String afterAt = matcher.group(2);
					String afterDot = matcher.group(4);
					amskedValue = "";
					amskedValue += (beforeAt.length() > 2) ? beforeAt.substring(0, 2) : beforeAt.substring(0,1);
					amskedValue += "***@";
					amskedValue += (afterAt.length() > 2) ? afterAt.substring(0, 2) : afterAt.substring(0,1);
					amskedValue += "***";
					amskedValue += afterDot;
				}
			} else {
				amskedValue = super.getMaskedValue(value, type, source);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return amskedValue;
	}
}
