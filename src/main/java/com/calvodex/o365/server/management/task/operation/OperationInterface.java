/*
 * Declares an operation that owns a list of sub-operation executors, carries title, name,
 * category, break-on-failure and delay settings, and maps a JSON input to a JSON result through
 * executeOperation and constructResult.
 */
package com.calvodex.o365.server.management.task.operation;

import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface OperationInterface {
	/**
	 * As an interface field this is implicitly public static final, so every implementation shares
	 * one logger, the same named one SubOperationInterface uses.
	 */
	Logger LOGGER = Logger.getLogger("O365Logger");

	public Long getOperationId();

	public String getOperationTitle();

	String getOperationName();

	String getOperationCategory();

	public boolean breakOnFailure();

	public List<SubOperationInterface> getExecutors();

	public void setOperationTitle(String displayName);

	void setOperationName(String operationIdentifier);

	void setOperationCategory(String operationCategory);

	public void setBreakOnFailure(boolean breakTaskOnFailure);

	public void addExecutor(SubOperationInterface executor);

	public JSONObject executeOperation(JSONObject inputData);
	
	public JSONObject constructResult();

	void setDelayOperation(Boolean delayed);

	Boolean isDelayOperation();
}
