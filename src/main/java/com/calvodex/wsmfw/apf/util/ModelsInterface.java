/*
 * Combines the JSON array contract with a redeclared toString, which Object already supplies.
 */
package com.calvodex.wsmfw.apf.util;

public interface ModelsInterface extends JSONArrayInterface
{
	@Override
	String toString();
}
