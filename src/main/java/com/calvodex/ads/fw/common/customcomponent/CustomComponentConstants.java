/*
 * Table and column names for the custom component schema, used to build queries over it. A mapping
 * points to a render-to slot through RENDER_TO_ID, and a slot belongs to a module through
 * MODULE_ID. A module is found by MODULE_NAME, and parameters are attached to a mapping through
 * COMPONENT_MAPPING_ID.
 */
package com.calvodex.ads.fw.common.customcomponent;

public class CustomComponentConstants {

    public final class ADSCUSTOMCOMPONENTSMAPPING {

        public static final String TABLE = "ADSCustomComponentsMapping";
        public static final String MAP_ID = "MAP_ID";
        public static final String RENDER_TO_ID = "RENDER_TO_ID";
        public static final String COMPONENT_NAME = "COMPONENT_NAME";
        public static final String HANDLER = "HANDLER";
    }

    public final class ADSCUSTOMCOMPONENTSRENDERTO {

        public static final String TABLE = "ADSCustomComponentsRenderTo";
        public static final String ID = "ID";
        public static final String MODULE_ID = "MODULE_ID";
        /**
         * RENDER_TO is the slot value the handler uses as the map key for each module's
         * components.
         */
        public static final String RENDER_TO = "RENDER_TO";
    }

    public final class ADSCOMPONENTPARAMS {

        public static final String TABLE = "ADSComponentParams";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String COMPONENT_MAPPING_ID = "COMPONENT_MAPPING_ID";
        public static final String PARAM_KEY = "PARAM_KEY";
        public static final String PARAM_VALUE = "PARAM_VALUE";
    }
    
        public final class ADSCLIENTMODULES {

        public static final String TABLE = "ADSClientModules";
        public static final String MODULE_ID = "MODULE_ID";
        public static final String MODULE_NAME = "MODULE_NAME";

    }

}
