/*
 * Lists internal failures as error constants. Each code is the INTERNAL_ERRORS prefix plus two
 * digits. The one-argument constructor makes a constant default to status 500, the
 * internal_server_error title and SEVERE logging. UNAUTHORIZED_ACCESS is the one exception, with
 * status 401 and the unauthorized title.
 */
package com.calvodex.ads.fw.common.exception;

import java.util.logging.Level;

public enum ADSInternalError implements ADSErrorInterface {
	
	INTERNAL_ERROR("00"),
	CLASS_NOT_FOUND("01"),
	DATA_ACCESS_EXCEPTION("02"),
	UNSUPPORTED_DATA_TYPE_CONVERSION("03"),
	INTERUPTED_EXCEPTION("04"),
	RESOURCE_BUNDLE_ERROR("05"),
	INVALID_CLASS_PARAMS("06"),
	I_O_EXCEPTION("07"),
	UNSUPPORTED_OPERATION("08"),
	ILLEGAL_ARGUMENT("09"),
	RESOURCE_NOT_FOUND("10"),
	UNAUTHORIZED_ACCESS("11", 401, "ads.common.error.unauthorized_error", Level.SEVERE);

	/**
	 * This must be a compile-time constant, because the enum constructors read it.
	 */
	private static final String MODULE_CODE = ErrorModules.INTERNAL_ERRORS;
	
	private final int httpStatus;
	private final String code;
	private final String title;
	private final Level logLevel;
	
	ADSInternalError(String code) {
		// For example, I_O_EXCEPTION gets code "000000" + "07" = "00000007", status 500 and level
		// SEVERE.
		this(code, 500, "ads.common.error.internal_server_error", Level.SEVERE);
	}
	ADSInternalError(String code, int httpStatus, String title) {
		// The three-argument form keeps SEVERE, because internal errors here are never logged
		// below that level.
		this(code, httpStatus, title, Level.SEVERE);
	}
	ADSInternalError(String code, int httpStatus, String title, Level logLevel) {
		this.httpStatus = httpStatus;
		this.code = MODULE_CODE + code;
		this.title = title;
		this.logLevel = logLevel;
	}
	
	@Override
	public int getStatus() {
		return this.httpStatus;
	}

	@Override
	public String getCode() {
		return this.code;
	}
	
	@Override
	public String getTitle() {
		return this.title;
	}
	
	@Override
	public Level getLoggingLevel() {
		return logLevel;
	}
}
