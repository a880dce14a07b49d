/*
 * Formats discovery log lines with whichever ids are present; each overload passes null for the
 * ids it does not take.
 */
package com.calvodex.wsmfw.apf.discovery.util;

public final class APFDiscLogger {

	public static String getMessage(String refId,Long discHistoryId,Long discProcessId,String message) {
		return buildMessage(refId, discHistoryId, discProcessId, message);
	}
	
	public static String getMessage(String refId,Long discHistoryId,String message) {
		return buildMessage(refId, discHistoryId, null, message);
	}
	
	public static String getMessage(Long discHistoryId,Long discProcessId,String message) {
		return buildMessage(null, discHistoryId, discProcessId, message);
	}
	
	public static String getMessage(Long discHistoryId,String message) {
		return buildMessage(null, discHistoryId, null, message);
	}
	
	/**
	 * A null or empty refId and any null id are skipped. For example, refId R1, discHistoryId 5,
	 * no process id and message done give "APF DISC - [ refId - R1 discHistoryId - 5 ] - message =
	 * done".
	 */
	private static String buildMessage(String refId,Long discHistoryId,Long discProcessId,String message) {
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append("APF DISC - [");
		if(refId != null && !refId.isEmpty()) {
			messageBuilder.append(" refId - ").append(refId);
		}
		if(discHistoryId != null) {
			messageBuilder.append(" discHistoryId - ").append(discHistoryId);
		}
		if(discProcessId != null) {
			messageBuilder.append(" discProcessId - ").append(discProcessId);
		}
		messageBuilder.append(" ] - message = ").append(message);
		return messageBuilder.toString();
	}
}
