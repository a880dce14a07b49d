/*
 * Two product kinds, SAS and ON_PREM, each carrying a string equal to its name, with a lookup from
 * that string back to the constant.
 */
package com.calvodex.wsmfw.apf.producthook;

import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.HashMap;
import java.util.Map;

public enum APFProductType {

	SAS("SAS"),
	ON_PREM("ON_PREM");
	
	private final String productType;
	
	APFProductType(String productType) {
		this.productType = productType;
	}
	
	public String getProductType() {
		return productType;
	}

	private static final Map<String, APFProductType> LOOKUP = new HashMap<String, APFProductType>();

	static {
		// Runs after the constants and LOOKUP are initialised, so the map is filled when the class
		// loads.
		for(APFProductType discModuleType : APFProductType.values()) {
			LOOKUP.put(discModuleType.getProductType(), discModuleType);
		}
	}

	/**
	 * "SAS" returns SAS; any other string, null included, throws APFException.
	 */
	public static APFProductType getProductType(String productType) throws APFException {
		if(!LOOKUP.containsKey(productType)) {
			throw new APFException("Invalid product type provided :: "+productType);
		}
		return LOOKUP.get(productType);
	}

}
