package com.calvodex.o365.server.management.input;

import org.json.JSONObject;

/**
 * The task input of an automation policy run: the objects of the policy's data sources, stored in
 * the data table of the policy's first task. A timer resume of the run names the input it already
 * has instead of reading the data sources again.
 */
public class PolicyInputHandler extends InputHandlerImpl {

	public PolicyInputHandler(JSONObject taskProps) throws Exception {
		super(taskProps);
	}

	/**
	 * Sets the inherited taskInputId, so the run uses the input a timer resume names rather than
	 * reading the data sources again.
	 */
	public void setTaskInputId(Long taskInputId) {
		this.taskInputId = taskInputId;
	}
}
