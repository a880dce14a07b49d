/*
 * Repository variant with no block handling: rollover and count increments do nothing, the maximum
 * count is never reached, and the hot block name and index lists are null.
 */
package com.calvodex.adap.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRSchema;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class XNodeCtlrDataRepository extends CtlrDataRepository {

    public XNodeCtlrDataRepository(XNodeDRConfFile.DataRepositoryBean datarepository, DRSchema schema) throws Exception {
        super(datarepository, schema);
    }

    @Override
    public void rolloverBlock() throws Exception {
        //do nothing
    }

    @Override
    public String getHotBlockName(int index) {
        return null;
    }

    @Override
    public void incrHotBlockDocCount(int newBlockDocCount) {
        //do nothing
    }

    @Override
    public boolean reachedMaxBlockDocCount() {
        return false;
    }

    @Override
    public ArrayList<String> getElasticIndexList(Long fromTimestamp, Long toTimestamp) {
        // Callers receive null here, not an empty list, so they must check for null before
        // iterating.
        return null;
    }

    @Override
    public String getElasticIndexListStr(Long fromTimestamp, Long toTimestamp, AtomicInteger totalIndices) {
        return null;
    }
}
