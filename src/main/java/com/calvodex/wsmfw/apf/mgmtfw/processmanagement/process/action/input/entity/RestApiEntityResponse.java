/*
 * Wraps a REST action result, reads the execution id from the response text and reports the action
 * as always completed, with success set from outside.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.entity;

import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwAbstractResponse;

import java.util.Arrays;
import java.util.stream.Collectors;

public class RestApiEntityResponse<R> extends MgmtFwAbstractResponse {
	Boolean isActionCompleted;
	Boolean isActionSuccess;

	public RestApiEntityResponse(Object response) {
		super(response);
	}

	@Override
	protected Long extractActionExecId(Object response) {
		// Parses the text before the first underscore, so "1234_abc" gives 1234 and text with no
		// underscore is parsed whole; a non-numeric prefix throws NumberFormatException.
		return Long.parseLong(Arrays.stream(response.toString().split("_")).collect(Collectors.toList()).stream().findFirst().get());
	}

	@Override
	public boolean isActionCompleted() {
		// Ignores the isActionCompleted field.
		return true;
	}

	@Override
	public boolean isActionSuccess() {
		// Unboxes the field, so setIsActionSuccess must run first or this throws
		// NullPointerException.
		return this.isActionSuccess;
	}

	public void setIsActionSuccess(Boolean isActionSuccess) {
		this.isActionSuccess = isActionSuccess;
	}

	public void setIsActionCompleted(Boolean isActionCompleted) {
		this.isActionCompleted = isActionCompleted;
	}
}
