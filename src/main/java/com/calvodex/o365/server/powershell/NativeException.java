package com.calvodex.o365.server.powershell;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Collects the errors a PowerShell execution reports. An empty instance is passed into each
 * native call, which adds the errors of the run through setErrorList, keyed like the native error
 * handlers of the product (key to a list of error tables).
 */
public class NativeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until the first error is added, so getErrors returns null rather than an empty
	 * table for a run without errors.
	 */
	private Hashtable<String, ArrayList<Hashtable<String, String>>> errors = null;
	/**
	 * Hashtable keeps no order, so this list holds the same tables in the order reported; first
	 * and last error come from here.
	 */
	private final List<Hashtable<String, String>> errorsInOrder = new ArrayList<>();

	public NativeException() {
		super();
	}

	/** Adds one error of the run under key (the object or module it concerns). */
	public synchronized void setErrorList(String key, String errorSeverity, String errorCode, String commandName, String moduleName, String errorMessage) {
		if (errors == null) {
			errors = new Hashtable<>();
		}
		Hashtable<String, String> errorTable = new Hashtable<>();
		// Nulls become empty strings because Hashtable rejects null values; a null key throws
		// NullPointerException the same way.
		errorTable.put("ERROR_SEVERITY", errorSeverity == null ? "" : errorSeverity);
		errorTable.put("ERROR_CODE", errorCode == null ? "" : errorCode);
		errorTable.put("COMMAND_NAME", commandName == null ? "" : commandName);
		errorTable.put("MODULE_NAME", moduleName == null ? "" : moduleName);
		// The trimmed text is what getMessage and the JSON forms report.
		errorTable.put("ERROR_MESSAGE", errorMessage == null ? "" : errorMessage.trim());
		errors.computeIfAbsent(key, k -> new ArrayList<>()).add(errorTable);
		errorsInOrder.add(errorTable);
	}

	/** Key to its list of error tables; null while no error was reported. */
	public synchronized Hashtable<String, ArrayList<Hashtable<String, String>>> getErrors() {
		return errors;
	}

	/** The first error reported, as getCustomErrorMsg gives it; null when there was none. */
	public synchronized JSONObject getFirstErrorMessage() {
		return errorsInOrder.isEmpty() ? null : toErrorJSON(errorsInOrder.get(0));
	}

	/** The last error reported (the one that ended the run); null when there was none. */
	public synchronized JSONObject getErrorMessage() {
		return errorsInOrder.isEmpty() ? null : toErrorJSON(errorsInOrder.get(errorsInOrder.size() - 1));
	}

	private JSONObject toErrorJSON(Hashtable<String, String> errorTable) {
		// getCustomErrorMsg knows only message, command and module, so code and severity are added
		// here.
		JSONObject error = getCustomErrorMsg(errorTable.get("ERROR_MESSAGE"), errorTable.get("COMMAND_NAME"), errorTable.get("MODULE_NAME"));
		error.put("ERROR_CODE", errorTable.get("ERROR_CODE"));
		error.put("ERROR_SEVERITY", errorTable.get("ERROR_SEVERITY"));
		return error;
	}

	/**
	 * Maps a PowerShell error text to the resource key shown to the user (NATIVE_ERROR_MESSAGE);
	 * the text itself is kept as UNMODIFIED_ERROR_MSG.
	 */
	public JSONObject getCustomErrorMsg(String errorMessage, String commandName, String moduleName) {
		// Locale.ENGLISH keeps lowercasing independent of the default locale. The branches are
		// tested in order and the first match wins, so a text containing both "user not found" and
		// "access denied" maps to user_object_not_found.
		String text = errorMessage == null ? "" : errorMessage.toLowerCase(Locale.ENGLISH);
		String key;
		if (text.contains("couldn't be found") || text.contains("couldn't find object") || text.contains("user not found")
				|| text.contains("object not found") || text.contains("aadsts50034")) {
			key = "o365.native.exception.user_object_not_found";
		} else if (text.contains("is not recognized as the name of a cmdlet")) {
			key = "o365.native.exception.cmdlet_not_found";
		} else if (text.contains("cannot bind argument") || text.contains("cannot bind parameter") || text.contains("invalid argument")
				|| text.contains("cannot process argument")) {
			key = "o365.native.exception.invalid_argument";
		} else if (text.contains("access denied") || text.contains("access is denied")) {
			key = "o365.native.exception.access_denied";
		} else {
			key = "o365.native.exception.not_specified";
		}
		JSONObject error = new JSONObject();
		error.put("NATIVE_ERROR_MESSAGE", key);
		error.put("UNMODIFIED_ERROR_MSG", errorMessage == null ? "" : errorMessage);
		error.put("COMMAND_NAME", commandName == null ? "" : commandName);
		error.put("MODULE_NAME", moduleName == null ? "" : moduleName);
		return error;
	}

	@Override
	public synchronized String getMessage() {
		// With no error added, this is the message of the no-argument constructor.
		return errorsInOrder.isEmpty() ? super.getMessage() : errorsInOrder.get(errorsInOrder.size() - 1).get("ERROR_MESSAGE");
	}
}
