package com.calvodex.ads.fw.onpremise.delegation;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A directory group made a technician group: the group (GUID, type as a TechnicianGroup name,
 * domain), how its members sign in, its id in FwTechnicianGroupDetails, its description, the
 * roles and delegations its members get (also per component), and the technicians it holds.
 */
public class GroupTechnicianProperties {

    /**
     * The GUID, type, domain and sign-in type are fixed at construction. The product group id can
     * be set later and stays null until it is given.
     */
    private final String groupGUId;
    private final String groupType;
    private final String domainName;
    private final String authType;
    private Long productGroupId;
    private String groupName;
    private String groupDescription;
    /**
     * Roles, delegations and their component form stay null until they are set, so readers must
     * allow for null.
     */
    private Set<Long> roles;
    private Set<Long> delegationDetails;
    private JSONArray componentDelegationDetails;
    private JSONObject additionalProperties;
    /**
     * The technicians the group holds; null until set.
     */
    private TechnicianProperties technicianProperties;

    public GroupTechnicianProperties(String groupGUId, String groupType, String domainName, String authType) {
        // Without a product group id it is null, as for a group not yet in
        // FwTechnicianGroupDetails.
        this(groupGUId, groupType, domainName, authType, null);
    }

    public GroupTechnicianProperties(String groupGUId, String groupType, String domainName, String authType, Long productGroupId) {
        this.groupGUId = groupGUId;
        this.groupType = groupType;
        this.domainName = domainName;
        this.authType = authType;
        this.productGroupId = productGroupId;
    }

    public String getGroupGUId() {
        return groupGUId;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getDomainName() {
        return domainName;
    }

    /** The id of the group's domain, looked up by its name. */
    public Long getDomainId() {
        // The id is looked up by name on each call rather than held in a field.
        return ADSDomainHandler.getDomainId(domainName);
    }

    public Long getProductGroupId() {
        return productGroupId;
    }

    public void setProductGroupId(Long productGroupId) {
        this.productGroupId = productGroupId;
    }

    /** The name to store for the group; null lets the group's handler give the name. */
    public String getGroupName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public Set<Long> getRoles() {
        return roles;
    }

    public void setRoles(Set<Long> roles) {
        this.roles = roles;
    }

    public Set<Long> getDelegationDetails() {
        return delegationDetails;
    }

    public void setDelegationDetails(Set<Long> delegationDetails) {
        this.delegationDetails = delegationDetails;
    }

    public JSONArray getComponentDelegationDetails() {
        return componentDelegationDetails;
    }

    public void setComponentDelegationDetails(JSONArray componentDelegationDetails) {
        this.componentDelegationDetails = componentDelegationDetails;
    }

    public void setAdditionalProperties(JSONObject additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public TechnicianProperties getTechnicianProperties() {
        return technicianProperties;
    }

    public void setTechnicianProperties(TechnicianProperties technicianProperties) {
        this.technicianProperties = technicianProperties;
    }
}
