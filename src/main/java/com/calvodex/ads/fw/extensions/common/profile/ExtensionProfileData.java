package com.calvodex.ads.fw.extensions.common.profile;

/**
 * One extension profile as the profile operations pass it around: its id (the UID of its row),
 * name, description, the file it is stored in, who created it and when, and the time the current
 * operation on it started (for the technician audit).
 */
public class ExtensionProfileData {

    private Long profileId;
    private String profileName;
    private String profileDescription;
    private String filePath;
    private Long createdBy;
    private Long creationTime;
    private Long processStartTime;

    public ExtensionProfileData() {
    }

    public ExtensionProfileData(Long profileId) {
        this.profileId = profileId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileDescription() {
        return profileDescription;
    }

    public void setProfileDescription(String profileDescription) {
        this.profileDescription = profileDescription;
    }

    /** Null until the profile's file is written; the row's FILE_PATH is then set separately. */
    public String getFilePath() {
        return filePath;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public Long getProcessStartTime() {
        return processStartTime;
    }

    public void setProcessStartTime(Long processStartTime) {
        this.processStartTime = processStartTime;
    }
}
