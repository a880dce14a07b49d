/*
 * Data repository variant with no block handling: the index lookups return null, rollover and
 * count updates do nothing, and reachedMaxBlockDocCount is always false, so rollover conditions
 * never fire.
 */
package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRSchema;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class XNodeCtlrDataRepository extends CtlrDataRepository
{

    public XNodeCtlrDataRepository(XNodeDRConfFile.DataRepositoryBean datarepository, DRSchema schema) throws Exception
    {
        super(datarepository, schema);
    }

    @Override
    public String getHotBlockName(int index)
    {
        return null;
    }

    @Override
    public ArrayList<String> getElasticIndexList(Long fromTimestamp, Long toTimestamp)
    {
        // Callers receive null rather than an empty list here and from getElasticIndexListStr,
        // which also leaves totalIndices unchanged.
        return null;
    }
    
    @Override
    public String getElasticIndexListStr(Long fromTimestamp, Long toTimestamp, AtomicInteger totalIndices)
    {
        return null;
    }

    @Override
    public void rolloverBlock() throws Exception
    {
    }

    @Override
    public void incrHotBlockDocCount(int totalDocsIndexed)
    {
       
    }

    @Override
    public boolean reachedMaxBlockDocCount()
    {
        return false;
    }

}
