/*
 * Reports the outcome of a configuration operation as a success flag and a status message; the
 * setters return the instance, so a response can be built in one chained expression.
 */
package com.calvodex.aiagent.common.configuration.data.response;

public class AIConfigurationResponse {

    private String statusMsg;
    /**
     * Stays false until setSuccess(true) is called, because a boolean field starts as false.
     */
    private boolean success;

    public String getStatusMsg() {
        return statusMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public AIConfigurationResponse setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
        return this;
    }

    public AIConfigurationResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

}
