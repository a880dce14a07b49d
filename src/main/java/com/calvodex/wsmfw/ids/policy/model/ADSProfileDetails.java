/*
 * Holds a profile's ID, internal name, display name and a JSON object of field details. It is
 * built once through the nested Builder and read through getters. No field can be reassigned after
 * build, but the JSON object itself is shared rather than copied.
 */
package com.calvodex.wsmfw.ids.policy.model;

import org.json.JSONObject;

public class ADSProfileDetails {

    private final Long profileId;
    private final String profileName;
    private final String profileDisplayName;
    private final JSONObject profileFieldDetails;

    private ADSProfileDetails(Builder builder) {
        this.profileId = builder.profileId;
        this.profileName = builder.profileName;
        this.profileDisplayName = builder.profileDisplayName;
        this.profileFieldDetails = builder.profileFieldDetails;
    }

    public Long getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getProfileDisplayName() {
        return profileDisplayName;
    }

    /**
     * Returns the stored object itself, so puts on the result are seen by every holder of this
     * instance and of the JSON passed to the builder.
     */
    public JSONObject getProfileFieldDetails() {
        return profileFieldDetails;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field is optional and build performs no checks, so any value not set is null in the
     * result.
     */
    public static class Builder {

        private Long profileId;
        private String profileName;
        private String profileDisplayName;
        private JSONObject profileFieldDetails;

        public Builder profileId(Long profileId){
            this.profileId = profileId;
            return this;
        }

        public Builder profileName(String profileName){
            this.profileName = profileName;
            return this;
        }

        public Builder profileDisplayName(String profileDisplayName){
            this.profileDisplayName = profileDisplayName;
            return this;
        }

        public Builder profileFieldDetails(JSONObject profileFieldDetails){
            this.profileFieldDetails = profileFieldDetails;
            return this;
        }

        public ADSProfileDetails build(){
            return new ADSProfileDetails(this);
        }
    }
}
