/*
 * Response type returned by enable operations; it adds no fields to the base response.
 */
package com.calvodex.aiagent.common.configuration.data.response;

public class AIEnableConfigurationResponse extends AIConfigurationResponse {

}
