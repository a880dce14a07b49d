/*
 * Describes a policy type together with its ADS profile details and its available actions, all
 * built through the nested Builder. Each list can be replaced whole with adsProfileDetails() or
 * policyAction(), or grown one item at a time with the add methods. build() then freezes each list
 * as an unmodifiable copy. Calling a replace method after add calls drops the items added earlier.
 */
package com.calvodex.wsmfw.ids.policy.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolicyTypes {

    private final Long typeId;

    private final String typeName;

    private final String displayName;

    private final List<ADSProfileDetails> adsProfileDetails;

    private final List<PolicyAction> policyAction;

    private PolicyTypes(Builder builder) {

        typeId = builder.typeId;
        typeName = builder.typeName;
        displayName = builder.displayName;
        // The builder's list is copied, so reusing the builder afterwards does not change the
        // built object. The list items themselves are shared, not copied.
        adsProfileDetails = builder.adsProfileDetails != null ? Collections.unmodifiableList(new ArrayList<>(builder.adsProfileDetails)) : Collections.emptyList();
        policyAction = builder.policyAction != null ? Collections.unmodifiableList(new ArrayList<>(builder.policyAction)) : Collections.emptyList();
    }

    public Long getTypeId() {

        return typeId;
    }

    public String getTypeName() {

        return typeName;
    }

    public String getDisplayName() {

        return displayName;
    }

    public List<ADSProfileDetails> getAdsProfileDetails() {

        return adsProfileDetails;
    }

    public List<PolicyAction> getPolicyAction() {

        return policyAction;
    }

    public static Builder builder() {

        return new Builder();
    }

    public static class Builder {
        private Long typeId;
        private String typeName;
        private String displayName;
        private List<ADSProfileDetails> adsProfileDetails = new ArrayList<>();
        private List<PolicyAction> policyAction = new ArrayList<>();


        public Builder typeId(Long typeId) {

            this.typeId = typeId;
            return this;
        }

        public Builder typeName(String typeName) {

            this.typeName = typeName;
            return this;
        }

        public Builder displayName(String displayName) {

            this.displayName = displayName;
            return this;
        }

        public Builder adsProfileDetails(List<ADSProfileDetails> associatedADSProfiles) {

            // A null argument yields an empty list rather than null, so adding to the list later
            // still works.
            this.adsProfileDetails = associatedADSProfiles != null ? new ArrayList<>(associatedADSProfiles) : new ArrayList<>();
            return this;
        }

        public Builder addAdsProfileDetails(ADSProfileDetails profile) {

            // The field starts as an empty list and the setter never stores null, so this branch
            // only guards the add against a null list.
            if (this.adsProfileDetails == null) {
                this.adsProfileDetails = new ArrayList<>();
            }
            this.adsProfileDetails.add(profile);
            return this;
        }

        public Builder policyAction(List<PolicyAction> associatedActions) {

            // Same rule as adsProfileDetails(): null becomes an empty list, and a non-null
            // argument is copied, so later changes to the caller's list are not seen.
            this.policyAction = associatedActions != null ? new ArrayList<>(associatedActions) : new ArrayList<>();
            return this;
        }

        public Builder addPolicyAction(PolicyAction action) {

            if (this.policyAction == null) {
                this.policyAction = new ArrayList<>();
            }
            this.policyAction.add(action);
            return this;
        }

        public PolicyTypes build() {

            return new PolicyTypes(this);
        }
    }
}
