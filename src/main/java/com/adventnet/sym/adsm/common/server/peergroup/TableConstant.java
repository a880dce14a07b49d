/*
 * Holds string constants naming database tables and their columns, with one nested class per
 * table. In each class, TABLE gives the table name and every other field gives a column name. The
 * value of each constant equals its field name. The MODEL_ID column name appears in four of the
 * tables and DOMAIN_NAME in two, so those tables share columns of those names.
 */
package com.adventnet.sym.adsm.common.server.peergroup;

public class TableConstant {
    /**
     * Table with a model, domain and feature name, a feature weight, and an object table reference
     * per row.
     */
    public static final class ADMPPeerFeatureList {
        public static final String TABLE = "ADMPPeerFeatureList";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String DOMAIN_NAME = "DOMAIN_NAME";
        public static final String FEATURE_NAME = "FEATURE_NAME";
        public static final String FEATURE_WEIGHT = "FEATURE_WEIGHT";
        public static final String OBJECT_TABLE = "OBJECT_TABLE";
    }

    /**
     * Table mapping domains to models, with invoke, train and feature-update times plus a
     * feature-present flag.
     */
    public static final class ADMPDomainModelMapping {
        public static final String TABLE = "ADMPDomainModelMapping";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String DOMAIN_NAME = "DOMAIN_NAME";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String FIRST_INVOKE_TIME = "FIRST_INVOKE_TIME";
        public static final String LAST_TRAIN_TIME = "LAST_TRAIN_TIME";
        public static final String LAST_FEATURE_UPDATE_TIME = "LAST_FEATURE_UPDATE_TIME";
        public static final String IS_FEATURE_PRESENT = "IS_FEATURE_PRESENT";
    }

    /**
     * Table of models by id and name, each tied to an object id.
     */
    public static final class ADSMPeerModels {
        public static final String TABLE = "ADSMPeerModels";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String MODEL_NAME = "MODEL_NAME";
        public static final String OBJECT_ID = "OBJECT_ID";
    }

    /**
     * Table of features per model, with a flag for excluded fields.
     */
    public static final class ADSMFeatures {
        public static final String TABLE = "ADSMFeatures";
        public static final String FEATURE_ID = "FEATURE_ID";
        public static final String FEATURE_NAME = "FEATURE_NAME";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String IS_EXCLUDED_FIELD = "IS_EXCLUDED_FIELD";
    }

    /**
     * Table of recommended actions and summaries, keyed by a monitor task id and a task result
     * details id.
     */
    public static final class ReqMonitorAccessSuggestion {
        public static final String TABLE = "ReqMonitorAccessSuggestion";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";
        public static final String TASK_RESULT_DETAILS_ID = "TASK_RESULT_DETAILS_ID";
        public static final String RECOMMENDED_ACTION = "RECOMMENDED_ACTION";
        public static final String RECOMMENDED_SUMMARY = "RECOMMENDED_SUMMARY";
    }
}
