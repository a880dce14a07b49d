/*
 * Names the three layout module groups and maps each to its numeric placeholder code. getModule
 * turns a group name into its constant.
 */
package com.calvodex.ads.fw.layout;

public enum LayoutSubModules {

	
	LHS_MODULES, RHS_MODULES, COMMON_MODULES;
	
	/**
	 * Returns 1, 2 or 3, matching the LHS_MODULES, RHS_MODULES and COMMON_MODULES codes in
	 * LayoutConstants. Every constant has a case, so the default branch is not reached.
	 */
	public int getPlaceHolder(){
		switch (this) {
			case LHS_MODULES:
				return 1;
				
			case RHS_MODULES:
				return 2;
				
			case COMMON_MODULES:
				
				return 3;
			
			default:
				throw new IllegalArgumentException("Invalid module");
		}
	}
	
	/**
	 * Matching is exact and case-sensitive: "LHS_MODULES" succeeds and "lhs_modules" throws. A
	 * null name matches nothing, so it also ends in IllegalArgumentException.
	 */
	public static LayoutSubModules getModule(String moduleName) {
		LayoutSubModules subModulesArray[] = LayoutSubModules.class.getEnumConstants();
		for (LayoutSubModules module : subModulesArray) {
			if (module.name().equals(moduleName)) {
				return module;
			}
		}
		throw new IllegalArgumentException("Invalid module name");
	}

	
}
