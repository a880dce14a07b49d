/*
 * Feeds export items from JSONArray batches pulled from an ExportDataList. hasNext advances a
 * cursor and caches the element it finds, and next only returns that cached element, so each next
 * must follow exactly one hasNext. When a batch runs out, it keeps asking the list for further
 * batches until data filling is complete.
 */
package com.calvodex.ads.fw.common.export.itext.datasource;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;

import org.json.JSONArray;

public class ListDataSource implements DataSource
{
    private int index;
    private JSONArray list = new JSONArray();
    private Object nextObject;
    private ExportDataList dataList;
    private long totalCount;

    /**
     * The counter and id arguments are ignored, and the first batch is taken without checking
     * isDataFillCompleted.
     */
    @Override
    public void init(int counter, long exportId, ExportDataList dataList) throws Exception
    {
        this.dataList = dataList;
        this.list = dataList.getNextList();
        this.totalCount = dataList.getTotalCount();
    }

    @Override
    public boolean hasNext() throws Exception
    {
        if(index < list.length())
        {
            nextObject = list.get(index++);
            return true;
        }
        return loadNextList();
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

    /**
     * The batch of elements loaded last.
     */
    public JSONArray getList()
    {
        return list;
    }

    @Override
    public void handleTermination()
    {
        list = null;
    }

    private boolean loadNextList() throws Exception
    {
        // An empty batch is skipped while more batches might follow.
        while(!dataList.isDataFillCompleted())
        {
            list = dataList.getNextList();
            if(list.length() > 0)
            {
                // Restarts the cursor: element 0 is cached and index moves to 1.
                index = 0;
                nextObject = list.opt(index++);
                return true;
            }
        }
        return false;
    }
}
