/*
 * Streams export items from files whose names come from the one batch the ExportDataList returns
 * in init, parsing each line as one JSONObject. hasNext reads the next line of the open file. At
 * the end of a file, it closes it and opens the next name through the ObjectFactory file adapter.
 * next returns the object cached by the last hasNext. Only one reader is open at a time, and
 * handleTermination closes whichever remains.
 */
package com.calvodex.ads.fw.common.export.itext.datasource;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamDataSource implements DataSource
{
    private int index;
    private BufferedReader reader;
    private Object nextObject;
    private JSONArray fileNames = new JSONArray();
    private long totalCount;
    private ExportDataList dataList;
    @Override
    public void init(int counter, long exportId, ExportDataList dataList) throws Exception
    {
        this.dataList = dataList;
        this.fileNames = dataList.getNextList();
        this.totalCount = dataList.getTotalCount();
    }

    @Override
    public boolean hasNext() throws Exception
    {
        String jsonObjectStr;
        if ((reader != null) && ((jsonObjectStr = reader.readLine()) != null))
        {
            nextObject = new JSONObject(jsonObjectStr);
            return true;
        }
        return loadNextReader();
    }

    @Override
    public Object next()
    {
        return nextObject;
    }

    @Override
    public long getTotalCount()
    {
        return totalCount;
    }

    public void setTotalCount(long totalCount)
    {
        this.totalCount = totalCount;
    }

    @Override
    public void handleTermination() throws Exception
    {
        if(reader != null)
        {
            reader.close();
            reader = null;
        }
    }

    private boolean loadNextReader() throws Exception
    {
        if (reader != null) {
            reader.close();
            reader = null;
        }
        // Files are tried in turn. An empty file is skipped and the next name is tried, until a
        // line is read or no names remain.
        while (index < fileNames.length()) {
            String fileName = fileNames.optString(index++);
            // An InputStreamReader built without a charset decodes with the platform default.
            reader = new BufferedReader(new InputStreamReader(ObjectFactory.getInstance().getFileAdapter().readUserFile(fileName)));
            String jsonObjectStr;
            if ((jsonObjectStr = reader.readLine()) != null) {
                nextObject = new JSONObject(jsonObjectStr);
                return true;
            }
            reader.close();
            reader = null;
        }
        return false;
    }

    public JSONArray getFileNames() {
        return fileNames;
    }

    /**
     * index is not reset here, so names before the current position in the new array are skipped.
     */
    public void setFileNames(JSONArray fileNames) {
        this.fileNames = fileNames;
    }

    public ExportDataList getDataList() {
        return dataList;
    }

    public void setDataList(ExportDataList dataList) {
        this.dataList = dataList;
    }
}
