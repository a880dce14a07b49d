/*
 * Names every kind of aggregation the search layer handles and gives each a lowercase label
 * through toString. DoubleValueResult uses these labels as JSON keys, so changing one changes the
 * output: a sum is written under "sum", and a stats result under "min", "max", "sum" and "avg".
 * name() still returns the upper-case constant, so code that needs the label must call toString.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

public enum AggregationType {


    NONE {
        @Override
        public String toString() {
            return "none";
        }
    },


    /**
     * Overrides toString like the others even without the annotation; the terms kinds come in
     * string, long and double variants.
     */
    STRING_TERMS_AGGREGATION {
        public String toString() {
            return "string_terms";
        }
    },

    LONG_TERMS_AGGREGATION {
        public String toString() {
            return "long_terms";
        }
    },

    DOUBLE_TERMS_AGGREGATION {
        public String toString() {
            return "double_terms";
        }
    },

    /**
     * The stats, date histogram and summary kinds each repeat the same three variants.
     */
    STRING_TERMS_STATS_AGGREGATION {
        @Override
        public String toString() {
            return "string_terms_stats";
        }
    },

    LONG_TERMS_STATS_AGGREGATION {
        @Override
        public String toString() {
            return "long_terms_stats";
        }
    },

    DOUBLE_TERMS_STATS_AGGREGATION {
        @Override
        public String toString() {
            return "double_terms_stats";
        }
    },

    STRING_TERMS_DATE_HISTOGRAM_AGGREGATION {
        @Override
        public String toString() {
            return "string_terms_date_histogram";
        }
    },

    LONG_TERMS_DATE_HISTOGRAM_AGGREGATION {
        @Override
        public String toString() {
            return "long_terms_date_histogram";
        }
    },

    DOUBLE_TERMS_DATE_HISTOGRAM_AGGREGATION {
        @Override
        public String toString() {
            return "double_terms_date_histogram";
        }
    },

    STRING_TERMS_SUMMARY_AGGREGATION {
        @Override
        public String toString() {
            return "string_terms_summary";
        }
    },

    LONG_TERMS_SUMMARY_AGGREGATION {
        @Override
        public String toString() {
            return "long_terms_summary";
        }
    },

    DOUBLE_TERMS_SUMMARY_AGGREGATION {
        @Override
        public String toString() {
            return "double_terms_summary";
        }
    },

    /**
     * The multi-terms kinds have no per-type variants.
     */
    MULTI_TERMS_AGGREGATION {
        @Override
        public String toString() {
            return "multi_terms";
        }
    },

    MULTI_TERMS_STATS_AGGREGATION {
        @Override
        public String toString() {
            return "multi_terms_stats";
        }
    },

    /**
     * These four single-metric labels also serve as the keys of a stats result in
     * DoubleValueResult, so they must stay distinct.
     */
    SUM_AGGREGATION {
        @Override
        public String toString() {
            return "sum";
        }
    },

    MIN_AGGREGATION {
        @Override
        public String toString() {
            return "min";
        }
    },

    MAX_AGGREGATION {
        @Override
        public String toString() {
            return "max";
        }
    },

    AVG_AGGREGATION {
        @Override
        public String toString() {
            return "avg";
        }
    },

    /**
     * A stats result with exactly four values is written under min, max, sum and avg rather than
     * under this label.
     */
    STATS_AGGREGATION {
        @Override
        public String toString() {
            return "stats";
        }
    },

    DATE_HISTOGRAM_AGGREGATION {
        @Override
        public String toString() {
            return "date_histogram";
        }
    },
}
