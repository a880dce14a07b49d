/*
 * Holds one orchestration profile as a model object: ID, name, description, criteria reference,
 * action ID, action to perform and two enable flags. Both constructors funnel into init, which
 * keeps either the given criteria ID or a fixed default criteria profile name. toJSON serialises
 * the profile for responses, leaving the criteria reference out.
 */
package com.calvodex.wsmfw.apf.orchestration;

import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import org.json.JSONObject;

public class APFOrchestrationProfile implements ModelInterface {
    private Long profileId;
    private String profileName;
    private String description;
    private String actionId;
    /**
     * After construction exactly one of criteriaId and criteriaProfileName is non-null, since init
     * sets one or the other.
     */
    private Long criteriaId = null;
    private String criteriaProfileName = null;
    private Boolean isActionEnabled;
    private Boolean isNotificationEnabled;
    private String actionToBePerformed;

    /**
     * Default profile: ID 0, empty name and description, no criteria ID (so the default criteria
     * profile name applies), no action, both flags false.
     */
    public APFOrchestrationProfile() throws Exception {
        this.init(0L,"","",null,null,null,null,false, false);
    }
    public APFOrchestrationProfile(Long profileId, String profileName, String description, Long criteriaId,
                                   String actionId, String actionToBePerformed, Boolean isActionEnabled, Boolean isNotificationEnabled) throws Exception {
        this.init(profileId,profileName,description,criteriaId,criteriaProfileName,actionId,actionToBePerformed,isActionEnabled,isNotificationEnabled);
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getProfileId(){
        return profileId;
    }

    public Long getCriteriaId(){
        return criteriaId;
    }

    public String getCriteriaProfileName(){
        return criteriaProfileName;
    }

    public String getActionToBePerformed() {
        return actionToBePerformed;
    }

    private void init(Long profileId, String profileName, String description, Long criteriaId,
                      String criteriaProfileName, String actionId, String actionToBePerformed, Boolean isActionEnabled, Boolean isNotificationEnabled) throws Exception{
        this.profileId = profileId;
        this.profileName = profileName;
        this.description = description;
        // A null criteriaId selects the fixed criteria profile name and leaves criteriaId null;
        // otherwise the ID is kept and the name stays null.
        if(criteriaId == null){
            this.criteriaProfileName = "ORCHESTRATION_USER_CRITERIA_PROFILE";
        }
        else{
            this.criteriaId = criteriaId;
        }
        this.actionId = actionId;
        this.actionToBePerformed = actionToBePerformed;
        this.isActionEnabled = isActionEnabled;
        this.isNotificationEnabled = isNotificationEnabled;
    }

    @Override
    public JSONObject toJSON(){
        JSONObject profileObject = new JSONObject();
        // profileId must be non-null here because toString is called on it; the default
        // constructor's 0L is serialised as the string "0".
        profileObject.put("profileId", this.profileId.toString());
        profileObject.put("profileName",profileName);
        profileObject.put("description",description);
        // org.json removes a key when it is put with a Java null, so JSONObject.NULL is used to
        // keep actionId and actionToBePerformed present as explicit JSON nulls.
        if(actionId == null){
            profileObject.put("actionId", JSONObject.NULL);
        }
        else{
            profileObject.put("actionId",actionId);
        }
        if(actionToBePerformed == null){
            profileObject.put("actionToBePerformed", JSONObject.NULL);
        }
        else{
            profileObject.put("actionToBePerformed",actionToBePerformed);
        }
        // The flags have no such guard, so a null Boolean from the second constructor leaves its
        // key out of the object.
        profileObject.put("isActionEnabled",isActionEnabled);
        profileObject.put("isNotificationEnabled",isNotificationEnabled);
        return profileObject;
    }

}
