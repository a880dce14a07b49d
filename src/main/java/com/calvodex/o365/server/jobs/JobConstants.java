/*
 * Shared job constants: integer status codes, the table and column names for job modules and job
 * records, configuration keys for job persistence counts, and two enums that turn stored integer
 * codes for who has seen or removed a job back into enum values. The enums build a code-to-value
 * map once, when the class loads, and look codes up in it.
 */
package com.calvodex.o365.server.jobs;

import java.util.HashMap;
import java.util.Map;

public interface JobConstants {

    /**
     * Status codes run from -1 to 2, so ERROR is the only negative value.
     */
    int ERROR = -1;
    int RUNNING = 0;
    int COMPLETED = 1;
    int WAITING = 2;

    /**
     * Table and column names for the table that maps job modules to job class names.
     */
    String JOBS_CLASS_MODULES_TABLE = "O365JobClassModules";
    String JOBS_MODULE_ID = "JOB_MODULE_ID";
    String JOBS_CLASS_NAME = "JOB_CLASS_NAME";
    String JOBS_MODULE_NAME = "JOB_MODULE_NAME";

    /**
     * Table and column names for individual job rows.
     */
    String JOBS_TABLE = "O365Jobs";
    String JOBS_ID = "JOB_ID";
    String JOBS_NAME = "NAME";
    String JOBS_USER_ID = "USER_ID";
    String JOBS_IS_COMPLETED = "IS_COMPLETED";
    String JOBS_HAS_ERROR = "HAS_ERROR";
    String JOBS_IS_HIDDEN = "IS_HIDDEN";
    String JOBS_IS_USER_GENERATED = "IS_USER_GENERATED";
    String JOBS_STATUS = "STATUS";
    String JOBS_START_TIME = "START_TIME";
    String JOBS_COLLECTION_TIME = "COLLECTION_TIME";
    String JOBS_COLLECTION_END_TIME = "COLLECTION_END_TIME";
    String JOBS_END_TIME = "END_TIME";
    String JOBS_SEEN = "SEEN";
    String JOBS_REMOVE_BY = "REMOVE_BY";
    String JOBS_DETAILS = "JOBS_DETAILS";
    String JOBS_PERSIST_COUNT = "NUMBER_OF_JOBS_TO_PERSIST";
    String JOBS_LIVE_COUNT = "LIVE_JOBS_BEFORE_THRESHOLD";
    String JOBS_THRESHOLD_COUNT = "LIVE_JOBS_THRESHOLD_COUNT";
    String JOBS_MODULE = "MODULE";
    String JOBS_COUNT = "COUNT";
    String JOBS_LINK_TO = "LINK_TO";
    String JOBS_IS_RUNNING = "IS_RUNNING";
    String JOBS_IS_WAITING = "IS_WAITING";
    String JOBS_ERROR_MESSAGE = "ERROR_MESSAGE";

    String DEPENDENT_JOBS = "DEPENDENT_JOBS";

    String JOBS_RUNNING_PERCENTAGE = "RUNNING_PERCENTAGE";

    String JOBS_RESTART_ERROR = "o365.job.product_restart_error";

    /**
     * Enum names match the persistence-count constants above, so a name can be paired with its
     * column key.
     */
    enum JOBS_PERSIST_CONF {
        JOBS_PERSIST_COUNT,
        JOBS_LIVE_COUNT,
        JOBS_THRESHOLD_COUNT
    }

    enum SEEN_BY {
        NONE(0),
        USER(1),
        ADMIN(2),
        ALL(3);

        /**
         * Filled by the static block below with one entry per constant, keyed by its code.
         */
        private static final Map<Integer, SEEN_BY> SEEN_BY_HASH_MAP = new HashMap<>();

        static {
            for (SEEN_BY s : SEEN_BY.values())
                SEEN_BY_HASH_MAP.put(s.getSeenByType(), s);
        }

        int type;

        SEEN_BY(int t) {
            this.type = t;
        }

        public static SEEN_BY getSeenByType(int seenByType) {
            // Any code not in the map, such as 7 or -1, gives NONE rather than null.
            return SEEN_BY_HASH_MAP.getOrDefault(seenByType, NONE);
        }

        public int getSeenByType() {
            return this.type;
        }
    }

    enum REMOVE_BY {
        NONE(0),
        USER_RMV(1),
        ADMIN_RMV(2);

        /**
         * Built the same way as the SEEN_BY map, one entry per constant keyed by its code.
         */
        private static final Map<Integer, REMOVE_BY> REMOVE_BY_HASH_MAP = new HashMap<Integer, REMOVE_BY>();

        static {
            for (REMOVE_BY s : REMOVE_BY.values())
                REMOVE_BY_HASH_MAP.put(s.getRemoveByType(), s);
        }

        int type;

        REMOVE_BY(int t) {
            this.type = t;
        }

        public static REMOVE_BY getRemoveByType(int removeByType) {
            // Unknown codes such as 3 give NONE rather than null.
            return REMOVE_BY_HASH_MAP.getOrDefault(removeByType, NONE);
        }

        public int getRemoveByType() {
            return this.type;
        }
    }
}
