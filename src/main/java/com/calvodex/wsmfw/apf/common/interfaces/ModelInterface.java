/*
 * Model contract: JSON conversion plus an explicitly redeclared toString.
 */
package com.calvodex.wsmfw.apf.common.interfaces;

public interface ModelInterface extends JSONInterface {
	
	@Override
	String toString();
	
	
}
