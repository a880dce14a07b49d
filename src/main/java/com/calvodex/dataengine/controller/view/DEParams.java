/*
 * Holds the parameters of one view request as a tree of public mutable fields with no methods. The
 * top-level Viw owns Query, RTable, Chart and Export objects, each built by a field initializer
 * when its parent is built, so callers can write nested values such as viw.query.sort_col_list
 * directly without null checks.
 */
package com.calvodex.dataengine.controller.view;

import com.calvodex.dataengine.controller.datarepository.DRQuery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class DEParams {
    public JSONArray instance_list = null;
    public Viw viw = new Viw();
    public Long logged_on_user_id = null;

    public class Query {
        public DRQuery obj = null;
        public String query_text = null;
        public String search_text = null;
        public boolean group_by_get_hit_doc = false;
        public Integer group_by_page_count = 0;
        public ArrayList<String> group_by_exclude_list = new ArrayList<String>();
        public ArrayList<String> sort_col_list = new ArrayList<String>();
        public ArrayList<String> sort_col_order = new ArrayList<String>();
        public JSONArray search_after_arr = null;
        public String search_after = null;
        public String aggr_field = null;
    }

    public class RTable {
        /**
         * Both start at -1 rather than null, so code testing for an unassigned value must compare
         * against -1.
         */
        public Integer row_from = -1;
        public Integer page_size = -1;
        public JSONArray select_cols = new JSONArray();
        public String type = "classic-table";
    }

    public class Chart {
        public String group_by_col = null;
        public int limit = -1;
        public String type = null;
    }

    public class Export {
        public String exportType = "pdf";
    }

    public class Viw {
        public Long element_id = null;
        public String viw_name = null;
        public String viw_annotation = null;
        public Query query = new Query();
        public RTable rtable = new RTable();
        public Chart chart = new Chart();
        public Long from_time = null;
        public Long to_time = null;
        public Long range_from = null;
        public Long range_to = null;
        public String time_text = null;
        public String domain_name = null;
        public String domain_dns_name = null;
        public String domain_flat_name = null;
        public String display_type = null;
        /**
         * A primitive int defaulting to 0, unlike the nullable Integer bounds below, which stay
         * null until assigned.
         */
        public int business_hour = 0;
        public Integer business_hour_from = null;
        public Integer business_hour_to = null;
        public JSONArray business_days = new JSONArray();
        public String time_zone_id = null;
        public Export export = new Export();
        /**
         * Created empty so entries can be put without a null check; values are untyped Objects and
         * need casting when read.
         */
        public HashMap<String, Object> extra_params = new HashMap<>();
        public Object exportHandle = null;
    }
}
