package com.calvodex.ads.fw.common.export.itext.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ListDataSourceTest {

    /** Hands out the given batches in turn and is filled once the last one is handed out. */
    private static final class Batches extends DefaultExportDataList {
        /**
         * Iterator.next throws NoSuchElementException past the last batch, so the test also fails
         * if the data source asks again after the fill is completed.
         */
        private final Iterator<JSONArray> batches;

        Batches(JSONArray... batches) {
            this.batches = Arrays.asList(batches).iterator();
        }

        @Override
        public JSONArray getNextList() {
            JSONArray next = batches.next();
            // Completion is marked when the last batch is handed out, not on a later call, so the
            // data source sees the fill completed together with the final rows.
            if (!batches.hasNext()) {
                setDataFillCompleted();
            }
            return next;
        }
    }

    private static JSONArray rows(String... names) {
        JSONArray rows = new JSONArray();
        for (String name : names) {
            rows.put(new JSONObject().put("Name", name));
        }
        return rows;
    }

    @Test
    void anEmptyBatchBeforeTheLastDoesNotEndTheRows() throws Exception {
        ListDataSource dataSource = new ListDataSource();
        // The batches hold one row, no rows, then one row. The empty middle batch must not be
        // taken for the end.
        dataSource.init(1, 1L, new Batches(rows("Ann Lee"), rows(), rows("Raj Patel")));
        List<String> names = new ArrayList<>();
        while (dataSource.hasNext()) {
            names.add(((JSONObject) dataSource.next()).getString("Name"));
        }
        assertEquals(Arrays.asList("Ann Lee", "Raj Patel"), names);
    }
}
