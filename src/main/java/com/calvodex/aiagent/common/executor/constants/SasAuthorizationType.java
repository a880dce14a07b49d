/*
 * Authorization kinds a request can carry; AIExecutionData defaults to IAM_TICKET.
 */
package com.calvodex.aiagent.common.executor.constants;

public enum SasAuthorizationType {

	IAM_TICKET,
	ORG_OAUTH,
	USER_OAUTH,
	ISC,
}
