/*
 * Response type returned by delete operations; it adds no fields to the base response.
 */
package com.calvodex.aiagent.common.configuration.data.response;

public class AIDeleteConfigurationResponse extends AIConfigurationResponse {

}
