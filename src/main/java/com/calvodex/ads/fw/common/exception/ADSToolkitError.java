/*
 * Defines the toolkit's errors for lego metadata failures, each with an HTTP status, a combined
 * error code, a title and a log level, exposed through ADSErrorInterface. The shorter constructors
 * pass their values down to the four-field constructor, supplying 500 and Level.SEVERE when these
 * are left out. That constructor prefixes the module's code onto the constant's own two-digit
 * code.
 */
package com.calvodex.ads.fw.common.exception;

import java.util.logging.Level;

public enum ADSToolkitError implements ADSErrorInterface
{
    ERROR_LOADING_FILE_PATHS(ToolKitErrorModule.LEGO_META_ERRORS, "00", "Error loading lego file paths"),
    /**
     * Only this constant sets its own status: its code becomes 000401 + 01 = 00040101, and
     * getStatus returns 404 instead of 500.
     */
    LEGO_CONFIGURATION_NOT_FOUND(ToolKitErrorModule.LEGO_META_ERRORS, "01", 404, "Lego configuration not found"),
    ERROR_FETCHING_LEGO_CONFIGURATION(ToolKitErrorModule.LEGO_META_ERRORS, "02", "Error fetching lego configuration"),
    DUPLICATE_LEGO_CONFIGURATION(ToolKitErrorModule.LEGO_META_ERRORS, "03", "Duplicate lego configuration found"),
    INVALID_LEGO_TYPE(ToolKitErrorModule.LEGO_META_ERRORS, "04", "Invalid lego type"),
    NO_LEGO_COLUMN_MAPPINGS_FOUND(ToolKitErrorModule.LEGO_META_ERRORS, "05", "No lego column mappings found"),
    DUPLICATE_LEGO_COLUMN_DEFINITIONS(ToolKitErrorModule.LEGO_META_ERRORS, "06", "Duplicate lego column definitions found"),
    MISSING_LEGO_COLUMN_DEFINITION(ToolKitErrorModule.LEGO_META_ERRORS, "07", "Missing lego column definition"),
    ERROR_FETCHING_LEGO_COLUMNS(ToolKitErrorModule.LEGO_META_ERRORS, "08", "Error fetching lego columns");

    /**
     * Each module code is prepended to the constant's own code, so the same suffix gives a
     * different full code in each module.
     */
    private enum ToolKitErrorModule
    {
        COMMON_ERRORS("000400"),
        LEGO_META_ERRORS("000401"),
        LEGO_DATA_ERRORS("000402");
        private final String code;
        ToolKitErrorModule(String code)
        {
            this.code = code;
        }
        public String getCode()
        {
            return code;
        }
    }
    private final int httpStatus;
    private final String code;
    private final String title;
    private final Level logLevel;
    /**
     * A constant built with only a code and a title falls under COMMON_ERRORS, with status 500 and
     * SEVERE logging.
     */
    ADSToolkitError(String code, String title)
    {
        this(ToolKitErrorModule.COMMON_ERRORS, code, 500, title, Level.SEVERE);
    }
    ADSToolkitError(ToolKitErrorModule toolKitErrorModule, String code, String title)
    {
        this(toolKitErrorModule, code, 500, title, Level.SEVERE);
    }

    ADSToolkitError(ToolKitErrorModule toolKitErrorModule, String code, int httpStatus, String title)
    {
        this(toolKitErrorModule, code, httpStatus, title, Level.SEVERE);
    }

    ADSToolkitError(ToolKitErrorModule toolKitErrorModule, String code, int httpStatus, String title, Level logLevel)
    {
        this.httpStatus = httpStatus;
        // Stores the combined code, not the suffix; for example, ERROR_FETCHING_LEGO_COLUMNS gets
        // 000401 + 08 = 00040108.
        this.code = toolKitErrorModule.getCode()+code;
        this.title = title;
        this.logLevel = logLevel;
    }


    @Override
    public int getStatus()
    {
        return httpStatus;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public Level getLoggingLevel()
    {
        return logLevel;
    }
}
