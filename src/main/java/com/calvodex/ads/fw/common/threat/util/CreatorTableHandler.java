/*
 * Reads every file-info row as a JSON list of name and time pairs, then writes back new times for
 * named files. getFileMetaData must run before updateFileMetaData, since it stores the DataObject
 * that the update edits and persists.
 */
package com.calvodex.ads.fw.common.threat.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorTableHandler {
    private final Persistence persistence;
    /**
     * Set only by getFileMetaData; updateFileMetaData works on this snapshot, so rows added to the
     * table afterwards are not touched.
     */
    private DataObject dataObject;

    public CreatorTableHandler(Persistence persistence) {
        this.persistence = persistence;
    }

    public JSONArray getFileMetaData() throws Exception {
        JSONArray fileMetaData = new JSONArray();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSThreatCreatorFileInfo"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatCreatorFileInfo", "FILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatCreatorFileInfo", "FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatCreatorFileInfo", "FILE_TIME"));

        this.dataObject = persistence.get(selectQuery);
        // An empty table yields an empty array, not null.
        if (!dataObject.isEmpty()) {
            Iterator rows = dataObject.getRows("ADSThreatCreatorFileInfo");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String fileName = (String) row.get("FILE_NAME");
                String fileTime = (String) row.get("FILE_TIME");
                fileMetaData.put(new JSONObject().put("name", fileName).put("time", fileTime));
            }
        }

        return fileMetaData;
    }

    /**
     * fileMetaData maps file names to new times. Example: given {"a.csv": "t2"}, only the row
     * whose FILE_NAME is a.csv gets FILE_TIME t2; other rows keep their time, and keys that match
     * no row are ignored. The DataObject is written even when no row changed.
     */
    public void updateFileMetaData(JSONObject fileMetaData) throws Exception {
        Iterator rows = dataObject.getRows("ADSThreatCreatorFileInfo");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String fileName = (String) row.get("FILE_NAME");

            if(fileMetaData.has(fileName)) {
                row.set("FILE_TIME", fileMetaData.get(fileName));
                dataObject.updateRow(row);
            }
        }

        persistence.update(dataObject);
    }
}
