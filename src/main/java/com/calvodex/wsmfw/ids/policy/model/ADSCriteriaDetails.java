/*
 * Holds one criteria entry of a policy, assembled through the nested Builder: its ID, a Criteria
 * object, two JSON configuration objects, a processing order and the related profile details. All
 * fields except the criteria ID are fixed once built. The ID can still be assigned later through
 * setCriteriaId. Policy serializes only the ID, both config objects and the processing order. The
 * Criteria and the profile details stay in memory only.
 */
package com.calvodex.wsmfw.ids.policy.model;

import com.calvodex.criteriamatcher.core.data.Criteria;

import org.json.JSONObject;

public class ADSCriteriaDetails {

    /**
     * Unlike the other fields this one is not final, so an ID can be assigned after the object has
     * been built.
     */
    private Long criteriaId;
    private final Criteria criteria;
    private final JSONObject criteriaConfigData;
    private final JSONObject flatCriteriaConfigData;
    private final Integer processingOrder;
    private final ADSProfileDetails adsProfileDetails;

    private ADSCriteriaDetails(Builder builder) {
        this.criteriaId = builder.criteriaId;
        this.criteria = builder.criteria;
        this.criteriaConfigData = builder.criteriaConfigData;
        this.flatCriteriaConfigData = builder.flatCriteriaConfigData;
        this.processingOrder = builder.processingOrder;
        this.adsProfileDetails = builder.adsProfileDetails;
    }

    public Long getCriteriaId() {
        return criteriaId;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public JSONObject getCriteriaConfigData() {
        return criteriaConfigData;
    }

    public JSONObject getFlatCriteriaConfigData() {
        return flatCriteriaConfigData;
    }

    public Integer getProcessingOrder() {
        return processingOrder;
    }

    public ADSProfileDetails getAdsProfileDetails() {
        return adsProfileDetails;
    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * Takes a primitive long, so this setter cannot reset the ID to null. Only a builder that
     * never set the ID leaves it null.
     */
    public void setCriteriaId(long criteriaId) {
        this.criteriaId = criteriaId;
    }

    /**
     * Stores each value by reference and checks nothing. Values left unset are null in the built
     * object, and the JSON objects are shared with the caller rather than copied.
     */
    public static class Builder {

        private Long criteriaId;
        private Criteria criteria;
        private JSONObject criteriaConfigData;
        private JSONObject flatCriteriaConfigData;
        private Integer processingOrder;
        private ADSProfileDetails adsProfileDetails;

        public Builder criteriaId(Long criteriaId) {
            this.criteriaId = criteriaId;
            return this;
        }

        public Builder criteria(Criteria criteria) {
            this.criteria = criteria;
            return this;
        }

        public Builder criteriaConfigData(JSONObject criteriaConfigData) {
            this.criteriaConfigData = criteriaConfigData;
            return this;
        }

        public Builder flatCriteriaConfigData(JSONObject flatCriteriaConfigData) {
            this.flatCriteriaConfigData = flatCriteriaConfigData;
            return this;
        }

        public Builder processingOrder(Integer processingOrder) {
            this.processingOrder = processingOrder;
            return this;
        }

        public Builder adsProfileDetails(ADSProfileDetails adsProfileDetails) {
            this.adsProfileDetails = adsProfileDetails;
            return this;
        }

        public ADSCriteriaDetails build() {
            return new ADSCriteriaDetails(this);
        }
    }
}
