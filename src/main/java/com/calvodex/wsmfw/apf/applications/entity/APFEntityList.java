/*
 * Abstract keyed list of APFEntity values, built on APFLinkedMap, that also carries an
 * ADSPagination. The numeric setPagination creates the pagination on its first call and updates it
 * in place afterwards. setStartIndex and totalNoOfObjects dereference the pagination, so one of
 * the setPagination methods must run first.
 */
package com.calvodex.wsmfw.apf.applications.entity;

import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.wsmfw.apf.util.APFLinkedMap;

public abstract class APFEntityList<K, V extends APFEntity> extends APFLinkedMap<K, V> {
	
	private ADSPagination pagination;

	@Override
	public abstract boolean add(V entity);
	
	public void setPagination(int startIndex,long noOfObjects, int limit) {
        if(pagination == null) {
               // ADSPagination takes its arguments in a different order from this method: start
               // index, limit, then total.
               this.pagination = new ADSPagination(startIndex, limit, noOfObjects);
        }
        else {
        	pagination.setTotalObjects(noOfObjects);
        	pagination.setLimit(limit);
        	pagination.setStartIndex(startIndex);
        }
	}
	public void setPagination(ADSPagination pagination) {
        this.pagination=pagination;
	}
	
	public void setStartIndex(int startIndex) {
		pagination.setStartIndex(startIndex);
	}
    public Long totalNoOfObjects()
    {
        return pagination.getTotalObjects();
    }
	public ADSPagination getPagination() {
		return pagination;
	}
}
