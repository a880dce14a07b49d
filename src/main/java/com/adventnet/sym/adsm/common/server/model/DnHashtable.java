/*
 * Stores and looks up entries under the lower-case text of the key, so put("DC=Corp,DC=com", v)
 * and get("dc=corp,dc=com") find the same entry. A null key throws.
 */
package com.adventnet.sym.adsm.common.server.model;

import java.util.Hashtable;

public class DnHashtable extends Hashtable
{
	public Object put(Object key,Object value) {
		String defaultNamingContext=key.toString().toLowerCase();
		return super.put(defaultNamingContext,value);
	}

	public Object get(Object key) {
		String defaultNamingContext=key.toString().toLowerCase();
		return super.get(defaultNamingContext);
	}
}
