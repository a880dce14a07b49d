/*
 * Keeps a SUCCESS status unchanged and sends every other status to the parent's partial-success
 * check.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.entity;

import com.calvodex.wsmfw.apf.common.util.APFConstants;

public class AppRestApiResponseHandler extends RestApiResponseHandler {
	@Override
	public Long checkPartialSuccess(Long status, Long respStatus, StringBuilder message) {
		if (!status.equals(APFConstants.AppUserResponseStatus.SUCCESS)) {
			return super.checkPartialSuccess(status, respStatus, message);
		} else {
			return status;
		}
	}
}
