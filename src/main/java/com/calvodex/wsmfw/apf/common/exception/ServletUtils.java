/*
 * Turns exceptions into JSON error responses on a servlet response. Any throwable is first wrapped
 * or unwrapped into an APFExceptionHandler, which is logged. Its error code then sets the HTTP
 * status and the body fields. The JSON text is written with a UTF-8 content type, and the writer
 * is closed.
 */
package com.calvodex.wsmfw.apf.common.exception;

import java.io.PrintWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServletUtils {

	private static final Logger LOGGER = Logger.getLogger(ServletUtils.class.getName());

	public static void fillErrorResponse(APFExceptionHandler exceptionHandler, HttpServletResponse response) {
		fillErrorResponse(exceptionHandler, response, null);
	}

	public static void fillErrorResponse(HttpServletResponse response, Throwable throwable) {
		fillErrorResponse(response, throwable, null);
	}

	public static void fillErrorResponse(APFExceptionHandler exceptionHandler, HttpServletResponse response,
			JSONObject inputs) {
		try {
			exceptionHandler.logException();
			APFErrorCode errorCode = exceptionHandler.getErrorCode();
			response.setStatus(errorCode.getHttpStatus());
			JSONObject errorResponseObj = new JSONObject();
			// Puts the enum constant itself, which org.json writes as its name. For new
			// APFException(e) the status is 500 and the body is
			// {"ERROR_CODE":"INTERNAL_SERVER_ERROR","MESSAGE":"Internal server
			// error","CLIENT_MESSAGE":"apf.error.internal_server_error"}.
			errorResponseObj.put(APFExceptionHandler.CLIENT_ERROR_CODE_KEY, errorCode);
			errorResponseObj.put(APFExceptionHandler.ERROR_MESSAGE_KEY, errorCode.getCode());
			errorResponseObj.put(APFExceptionHandler.CLIENT_MESSAGE_KEY, errorCode.getMessage());

			if (inputs != null) {
				// Extra inputs are copied last, so an input key equal to one of the three above
				// overwrites it.
				inputs.keys().forEachRemaining(key -> errorResponseObj.put(key, inputs.get(key)));
			}
			ServletUtils.fillJSONResponse(errorResponseObj, response);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending error response", e);
		}
	}

	public static void fillErrorResponse(HttpServletResponse response, Throwable throwable, JSONObject inputs) {
		APFExceptionHandler exceptionHandler;

		if (throwable instanceof APFException) {
			exceptionHandler = (APFExceptionHandler) throwable;
		} else if (throwable instanceof UndeclaredThrowableException) {
			// Unwraps two levels by taking the cause of the undeclared throwable. Anything found
			// there that is not an APFException, including null, is wrapped as an internal server
			// error.
			Throwable exception = ((UndeclaredThrowableException) throwable).getUndeclaredThrowable().getCause();
			if (exception instanceof APFException) {
				exceptionHandler = (APFExceptionHandler) exception;
			} else {
				exceptionHandler = new APFException(exception);
			}
		} else {
			exceptionHandler = new APFException(throwable);
		}
		ServletUtils.fillErrorResponse(exceptionHandler, response, inputs);
	}

	public static void fillJSONResponse(JSONObject responseObj, HttpServletResponse response) {
		fillJSONResponse(responseObj.toString(), response);
	}

	public static void fillJSONResponse(String resposeString, HttpServletResponse response) {
		try {
			// The content type, with its charset, must be set before getWriter, because the
			// writer's encoding is fixed when the writer is obtained.
			response.setContentType("application/json;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.println(resposeString);
			// Closing the writer commits the response, so nothing can be written after this call.
			out.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending response", e);
		}
	}
}
