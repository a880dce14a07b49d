/*
 * Names the three module areas and maps each to the numeric placeholder also defined in
 * LayoutConstants. It also looks up a constant from its exact name.
 */
package com.calvodex.ads.fw.common.layout;

public enum LayoutSubModules 
{

    LHS_MODULES,
    RHS_MODULES,
    COMMON_MODULES;
    
    public int getPlaceHolder()
    {
        switch (this)
        {
            case LHS_MODULES:
                return 1;
            case RHS_MODULES:
                return 2;
            case COMMON_MODULES:
                return 3;
        }
        // Not reached for the three constants; the throw is needed because the compiler does not
        // treat the switch as covering every case.
        throw new IllegalArgumentException("Invalid module");
    }

    /**
     * Matching is exact and case sensitive: "RHS_MODULES" gives RHS_MODULES, while "rhs_modules"
     * or null throws IllegalArgumentException.
     */
    public static LayoutSubModules getModule(String moduleName)
    {
        for (LayoutSubModules module : LayoutSubModules.class.getEnumConstants())
        {
            if (module.name().equals(moduleName))
            {
                return module;
            }
        }
        throw new IllegalArgumentException("Invalid module name");
    }
}
