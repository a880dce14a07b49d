/*
 * Status codes for AI agent sessions, numbered 400001 to 400010. The first nine report database
 * exceptions while creating, updating, fetching or deleting a session, handling conversation
 * context, or reading and writing user reviews. The last one reports a bad session identifier.
 * Each constant uses the two-argument constructor, so isI18N is false and the sentences are
 * printed whole after the bracketed code.
 */
package com.calvodex.aiagent.common.exception.codes;

public enum AISessionStatusCodes implements StatusCodeProvider {

    SESSION_CREATE_FAILURE(400001L, "Some DB exception occurred while creating a new AI agent session for the user."),
    SESSION_UPDATE_FAILURE(400002L, "Some DB exception occurred while updating the AI agent session."),
    SESSION_FETCH_FAILURE(400003L, "Some DB exception occurred while retrieving the AI agent session data."),
    SESSION_DELETE_FAILURE(400004L, "Some DB exception occurred while deleting the AI agent session."),
    CONTEXT_FETCH_FAILURE(400005L, "Some DB exception occurred while retrieving conversation context from the session."),
    CONTEXT_ADD_FAILURE(400006L, "Some DB exception occurred while adding conversation context to the session."),
    CONTEXT_CLEAR_FAILURE(400007L, "Some DB exception occurred while clearing conversation context from the session."),
    USER_REVIEW_FETCH_FAILURE(400008L, "Some DB exception occurred while retrieving user feedback or review data for the session."),
    USER_REVIEW_UPDATE_FAILURE(400009L, "Some DB exception occurred while updating user feedback or review for the session."),
    /**
     * This is the only code here about caller input rather than the database, and its full text
     * follows "[400010]" in the message.
     */
    INVALID_SESSION_ID(400010L, "The provided session identifier is invalid or malformed. Please ensure you are using a valid session ID");

    private final Long errorCode;

    private final String errorMessage;
    private final boolean isI18N;

    AISessionStatusCodes(Long errorCode, String errorMessage, boolean isI18N) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.isI18N = isI18N;
    }

    AISessionStatusCodes(Long errorCode, String errorMessage) {
        this(errorCode, errorMessage, false);
    }

    @Override
    public Long getCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }

    @Override
    public boolean isI18N() {
        return isI18N;
    }

}
