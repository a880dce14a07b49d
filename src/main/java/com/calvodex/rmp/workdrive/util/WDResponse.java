package com.calvodex.rmp.workdrive.util;

import com.calvodex.rmp.common.LogWriter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The JSON answer of a WorkDrive backup request: its data plus STATUS ("success" or
 * "failed") and STATUS_MESSAGE (a resource key or text). A new response counts as failed until
 * success() is called, so an exception on the way leaves a failure to report.
 */
public class WDResponse extends JSONObject {

	public static final String STATUS = "STATUS";
	public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
	private static final String SUCCESS = "success";
	private static final String FAILED = "failed";
	/**
	 * Resource key, used both as the failure message and as the exception message.
	 */
	private static final String DISABLED_IN_DEMO = "rmp.common.disabled_in_demo";

	/** Whether the product runs as the online demo, where changes are refused. */
	public static final boolean IS_DEMO = isDemo();

	/** Thrown by demoCheck in the demo, after the response was marked failed. */
	public static class DisabledInDemoException extends Exception {
		private static final long serialVersionUID = 1L;

		public DisabledInDemoException() {
			super(DISABLED_IN_DEMO);
		}
	}

	public WDResponse() {
		super();
		put(STATUS, FAILED);
	}

	private static boolean isDemo() {
		try {
			// A null answer counts as not demo, as does any exception below.
			return Boolean.TRUE.equals(com.calvodex.ads.fw.common.util.CommonUtil.isDemo());
		} catch (Exception e) {
			LogWriter.general.info("WDResponse - demo mode unknown, taken as off: " + e);
			return false;
		}
	}

	public WDResponse success() {
		put(STATUS, SUCCESS);
		return this;
	}

	public WDResponse success(String message) {
		success();
		put(STATUS_MESSAGE, message);
		return this;
	}

	public WDResponse failed() {
		put(STATUS, FAILED);
		return this;
	}

	public WDResponse failed(String message) {
		failed();
		put(STATUS_MESSAGE, message);
		return this;
	}

	public boolean isSuccessful() {
		// A missing STATUS, or any value other than success, reads as not successful.
		return SUCCESS.equals(optString(STATUS, null));
	}

	public String getStatusMessage() {
		return optString(STATUS_MESSAGE, null);
	}

	/** In the demo, marks the response failed and throws; elsewhere does nothing. */
	public void demoCheck() throws DisabledInDemoException {
		if (IS_DEMO) {
			// The response is marked before throwing, so a caller that catches the exception can
			// still write it.
			failed(DISABLED_IN_DEMO);
			throw new DisabledInDemoException();
		}
	}

	/** Writes the response as JSON; a failure to write is logged. */
	public void writeResponse(HttpServletResponse response) {
		try {
			// Set before getWriter, since the servlet writer takes its encoding when it is first
			// obtained.
			response.setContentType("application/json;charset=UTF-8");
			PrintWriter writer = response.getWriter();
			writer.print(toString());
			writer.flush();
		} catch (IOException e) {
			LogWriter.general.severe("Unable to write the response: " + LogWriter.getStackTrace(e));
		}
	}

	/** Writes the response, with the given message when it failed without one. */
	public void writeResponse(HttpServletResponse response, String failureMessage) {
		// An existing message is kept, and a successful response never gets the failure message.
		if (!isSuccessful() && !has(STATUS_MESSAGE)) {
			put(STATUS_MESSAGE, failureMessage);
		}
		writeResponse(response);
	}
}
