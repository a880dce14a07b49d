/*
 * Base for field service decorators: it keeps the wrapped service that subclasses call to pass
 * queries and rows further down the chain.
 */
package com.calvodex.ads.fw.criteriabuilder.service.fieldservice.decorators;

import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;

public abstract class CriteriaFieldDecorator implements CriteriaFieldService {

    protected CriteriaFieldService criteriaFieldService;

    public CriteriaFieldDecorator(CriteriaFieldService criteriaFieldService) {
        this.criteriaFieldService = criteriaFieldService;
    }
}
