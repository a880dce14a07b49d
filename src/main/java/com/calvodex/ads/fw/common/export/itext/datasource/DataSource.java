/*
 * Source of export items: call init with an ExportDataList, then hasNext before each next, and
 * handleTermination when finished.
 */
package com.calvodex.ads.fw.common.export.itext.datasource;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;

public interface DataSource
{
    void init(int count, long totalCount, ExportDataList dataList) throws Exception;
    boolean hasNext() throws Exception;
    Object next() throws Exception;
    long getTotalCount();
    void handleTermination() throws Exception;
}
