package com.calvodex.o365.server.rules;

/**
 * What a rule does once it has been evaluated.
 */
public interface RuleAction {

	/** Called when the rule is satisfied. */
	void whenSuccess();

	/** Called when the rule is not satisfied. */
	void whenFailure();
}
