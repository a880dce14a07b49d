/*
 * Wraps a single auth token that cannot change after construction; both copy methods return a new
 * wrapper around the same string, so they behave alike.
 */
package com.calvodex.aiagent.common.configuration.data;

import com.calvodex.aiagent.common.constants.Copyable;

public class AICredentialData implements Copyable<AICredentialData> {
	
	private final String authToken;

	public AICredentialData(String authToken) {
		this.authToken = authToken;
	}

	@Override
	public AICredentialData shallowCopy() {
		return new AICredentialData(this.authToken);
	}

	@Override
	public AICredentialData deepCopy() {
		return new AICredentialData(authToken);
	}

	public String getAuthToken() {
		return authToken;
	}
}
