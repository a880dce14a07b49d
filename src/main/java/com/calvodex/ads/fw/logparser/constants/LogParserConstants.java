/*
 * Shared constants for log parsing: lists of severity and syslog facility names, a placeholder
 * string for absent values, and the names of the parser's tables.
 */
package com.calvodex.ads.fw.logparser.constants;

import java.util.Arrays;
import java.util.List;

public class LogParserConstants {


    /**
     * Arrays.asList gives fixed-size lists, so add or remove throws, while set would still change
     * the entry that every user of the constant shares.
     */
    public static final List<String> WINDOWS_SEVERITY_LIST = Arrays.asList("Error", "Warning", "Information", "Success", "Failure");

    /**
     * Eight names, ordered from most to least severe.
     */
    public static final List<String> UNIX_SEVERITY_LIST = Arrays.asList("Emergency", "Alert", "Critical", "Error", "Warning", "Notice", "Information", "Debug");

    public static final List<String> SYS_LOG_FACILITY_LIST = Arrays.asList("Kernel", "User", "Mail", "Daemon", "Auth", "Syslog", "Lpr", "News", "UUCP", "Clock", "Authpriv", "Ftp", "Ntp", "LogAudit", "LogAlert", "Cron", "Local0", "Local1", "Local2", "Local3", "Local4", "Local5", "Local6", "Local7");

    /**
     * A single hyphen stands for a value that is absent.
     */
    public static final String NULL_VAL = "-";

    // Parser tables
    public static final String LOG_FORMATS = "ADSLogParserFormats";
    public static final String FORMAT_DETAILS = "ADSLogFormatDetails";
    public static final String PARSER_RULES = "ADSLogParserRules";
    public static final String PARSER_TYPE = "ADSLogParserRuleType";
    public static final String PARSER_LOCALE = "ADSLocaleDetails";
    public static final String PARSER_LOCALE_FORMAT_MAP = "ADSLogParserFormatVsLocale";
    public static final String ATTRIBUTES = "ADSLogParserAttributes";
    public static final String PARSER_APPLY_WHEN = "ADSLogParserRuleSettings";

}
