package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * Lets a caller rewrite the query of a report before it runs, or the result before it is shown.
 */
public interface ReportsQueryAdapter {

    /**
     * Returns the query to run in place of previousQuery; the single-argument form takes no
     * request data.
     */
    public SelectQuery getModifiedQuery(SelectQuery previousQuery) throws Exception;

    /**
     * Method to modify the Parent SelectQuery with clientRequest Of an Sub report. eg : Site Specific Changes
     *
     * @param clientRequest the client request to filter the properties before modifying SelectQuery
     * @param previousQuery the previous Parent query
     * @return the modified query
     * @throws Exception if Exception Occurs
     */
    public SelectQuery getModifiedQuery(JSONObject clientRequest, SelectQuery previousQuery) throws Exception;

    /**
     * Post-processes the fetched result DataObject before it is rendered.
     */
    public DataObject getModifiedDataObject(DataObject reportResultDO) throws Exception;
}
