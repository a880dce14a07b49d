/*
 * Declares one method for types that render themselves as a JSON array.
 */
package com.calvodex.wsmfw.apf.util;

import org.json.JSONArray;

public interface JSONArrayInterface
{
	JSONArray toJSON();
}
