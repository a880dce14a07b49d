/*
 * Status codes for configuration, feature and integration management. Success and failure outcomes
 * sit in the same enum, so a value from here does not on its own mean an error. Each constant uses
 * the two-argument constructor, so isI18N is false. The numbers rise in declaration order and none
 * repeats.
 */
package com.calvodex.aiagent.common.exception.codes;

public enum AIConfigurationStatusCodes implements StatusCodeProvider {

    /**
     * The success text tells the reader that the earlier enabled configuration is now disabled.
     * The enum only carries this text and does no enabling or disabling itself.
     */
    CONFIGURATION_ENABLE_SUCCESS(30004L, "Successfully Enabled Configuration, Note: previously enabled configuration now disabled"),
    CONFIGURATION_ENABLE_FAILURE(30005L, "Exception While Enabling Configuration"),
    CONFIGURATION_DISABLE_SUCCESS(30006L, "Successfully Disabled Configuration"),
    CONFIGURATION_DISABLE_FAILURE(30007L, "Exception While Disabling Configuration"),
    CONFIGURATION_DELETION_SUCCESS(30008L, "Successfully Deleted Configuration"),
    CONFIGURATION_DELETE_FAILURE(30009L, "Exception While Deleting Configuration"),
    CONFIGURATION_UPDATE_SUCCESS(30010L, "Successfully Updated Configuration"),
    CONFIGURATION_UPDATE_FAILURE(30011L, "Exception While Updating Configuration"),
    CONFIGURATION_SAVE_SUCCESS(30012L, "Successfully Saved Configuration"),
    /**
     * From here the codes have six digits (300013 upward), while the ones above have five (30004
     * to 30012). The two ranges do not overlap, so every number stays unique.
     */
    CONFIGURATION_SAVE_FAILURE(300013L, "Exception While Saving Configuration"),
    AZURE_INTEGRATION_DELETE_FAILURE(300014L, "Exception while deleting newly created Azure Integration"),
    INVALID_CONFIGURATION_ID(300015L, "The given Configuration ID is invalid"),
    INVALID_CONFIGURATION_NAME(300016L, "The given Configuration Name is invalid"),
    INVALID_VENDOR(300017L, "The given Vendor is invalid"),
    INVALID_ADAPTER(300018L, "The given Adapter is invalid"),
    AI_PORTAL_CREATE_FAILURE(300019L, "Exception while creating AI Portal"),
    INVALID_FEATURE_NAME(300020L, "The given Feature Name is invalid"),
    INVALID_FEATURE_ID(300021L, "The given Feature ID is invalid"),
    USER_PROMPT_CANNOT_BE_EMPTY(300022L, "User Prompt cannot be empty"),
    EMBED_DATA_CANNOT_BE_EMPTY(300023L, "Data for embedding cannot be null or empty"),
    AUTH_TOKEN_CREATE_FAILURE(300024L, "Exception while creating auth token"),
    INVALID_AUTH_TYPE(300025L, "The given Authorization Type is invalid"),
    FEATURE_DETAILS_FETCH_FAILURE(300026L, "Error while fetching feature details"),
    FEATURE_ENABLE_FAILURE(300027L, "Error while enabling feature"),
    FEATURE_DISABLE_FAILURE(300028L, "Error while disabling feature"),
    /**
     * This reports an update that changed nothing because the new values equal the stored ones,
     * not a storage failure.
     */
    NO_NEW_VALUES_TO_UPDATE(300029L, "The provided values are same as existing values, no updates made"),
    NO_ENABLED_INTEGRATION_FOUND(300030L, "No enabled integration found for performing the action");

    private final Long errorCode;

    private final String errorMessage;

    private final boolean isI18N;

    AIConfigurationStatusCodes(Long errorCode, String errorMessage, boolean isI18N) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.isI18N = isI18N;
    }

    AIConfigurationStatusCodes(Long errorCode, String errorMessage) {
        this(errorCode, errorMessage, false);
    }

    @Override
    public Long getCode() {
        return this.errorCode;
    }

    @Override
    public String getMessage() {
        return this.errorMessage;
    }

    @Override
    public boolean isI18N() {
        return isI18N;
    }
}
