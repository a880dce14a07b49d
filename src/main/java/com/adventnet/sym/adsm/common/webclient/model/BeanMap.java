/*
 * Hash map whose get unwraps String arrays to their first element, except under keys listed in
 * excludedParams; getProperty goes through that get and turns a missing value into an empty
 * string.
 */
package com.adventnet.sym.adsm.common.webclient.model;

import java.util.Arrays;
import java.util.HashMap;

public class BeanMap extends HashMap {
	String [] excludedParams = new String[]{
			"proxyAddressValues","proxyAddressLabels","driveList","displayType","jniType",
			"ldapMultiValue","publicDelegatesList","publicDelegatesLabel","sendAsDelegatesList",
			"sendAsDelegatesLabel","userLabels","userValues","meMRrecipientsDisplayList","meMRrecipientsDNList"
			};
    public String getProperty(Object key) {
        Object ret = get(key);
        if(ret == null) {
            ret = "";
        }
        return ret.toString();
    }
	public Object get(Object key) {
		Object ret = super.get(key);
		// Example: an array {"x","y"} stored under any other key reads back as "x"; an empty array
		// there would throw.
		if(ret instanceof String[] && !Arrays.asList(excludedParams).contains(key)) {
			String  [] strArr = (String[])ret;
			return strArr[0];
		} 
		return ret;
	}
}
