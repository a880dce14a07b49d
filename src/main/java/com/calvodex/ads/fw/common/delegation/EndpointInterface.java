package com.calvodex.ads.fw.common.delegation;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The endpoint (product) a shared installation serves (ENDPOINT_PROVIDER_IMPL_CLASS
 * implementation): its id in ADSEndpoints, the criteria that limit layout tabs, tab templates,
 * components and templates to it (adding the tables they need to the table list), the mapping
 * of a new layout tab to it, and, for products that draw their own layout, that layout.
 */
public interface EndpointInterface {

    Long getEndpointId();

    Criteria getEndpointNameCriteria();

    /**
     * The returned criteria limit layout tabs to this endpoint; any table the condition needs is
     * added to tableList.
     */
    Criteria getAdsLayoutTabsCriteria(List<String> tableList, Criteria criteria);

    Criteria getAdsTabTemplatesCriteria(List<String> tableList, Criteria criteria);

    Criteria getComponentCriteria(List<String> tableList, Criteria criteria);

    /**
     * Maps a newly added layout tab to this endpoint within dataObject.
     */
    void addFwLayoutTabsVsEndpoints(Object tabId, DataObject dataObject) throws Exception;

    boolean isProductDependantLayout();

    /**
     * Draws the layout of products for which isProductDependantLayout is true.
     */
    String loadLayout(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
