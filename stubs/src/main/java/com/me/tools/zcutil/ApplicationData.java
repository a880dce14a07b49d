// Stand-in for the maker's usage-statistics library: the records of one upload, grouped by form.
package com.me.tools.zcutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ApplicationData {

    private final Map<String, List<Properties>> records = new LinkedHashMap<>();

    public void addRecord(String formName, Properties record) {
        if (formName == null || record == null) {
            return;
        }
        records.computeIfAbsent(formName, k -> new ArrayList<>()).add(record);
    }

    public void addRecords(String formName, Collection<Properties> formRecords) {
        if (formRecords == null) {
            return;
        }
        for (Properties record : formRecords) {
            addRecord(formName, record);
        }
    }

    /** Form name to its records, in the order they were added. */
    public Map<String, List<Properties>> getRecords() {
        return records;
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }
}
