/*
 * Base unchecked exception for the management framework. It carries a severity that can be changed
 * after construction, and it renders itself as one log line. toString fills LOG_PATTERN with a
 * millisecond timestamp, the severity, a type label, the simple class name and the message. log()
 * maps the severity to a java.util.logging level and writes that line, then the exception and its
 * cause, under a logger named after the runtime class.
 */
package com.calvodex.wsmfw.apf.mgmtfw.exceptions;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MgmtFwBaseException extends RuntimeException {



    private final String exceptionType = "GENERAL_ERROR";
    /**
     * Starts at ERROR. The constructors that take no severity leave it there, and only the
     * three-argument constructor or setSeverity changes it.
     */
    private Severity severity=Severity.ERROR;

    /**
     * Exception with the given error message.
     *
     * @param errorMessage User defined error message that describes the exception.
     */
    public MgmtFwBaseException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Exception with the given error message and {@code Throwable cause}
     *
     * @param errorMessage User defined error message that describes the exception.
     * @param cause The underlying cause of the exception.
     */
    public MgmtFwBaseException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
    public MgmtFwBaseException(String errorMessage,Severity severity,Throwable cause){
        super(errorMessage,cause);
        this.severity=severity;

    }


    public Severity getSeverity() {
        return severity;
    }
    public void setSeverity(Severity severity){
        this.severity=severity;
    }

    public static String getTimeStamp(){
        LocalDateTime now=LocalDateTime.now();
        DateTimeFormatter formatter=DateTimeFormatter.ofPattern(TIME_STAMP_PATTERN);
        return now.format(formatter);
    }
    private static final String TIME_STAMP_PATTERN="yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Slots are {0} time, {1} severity, {2} type label, {3} simple class name and {4} message, so
     * severity WARNING and message x give "<time> WARNING: [GENERAL_ERROR] MgmtFwBaseException:
     * x".
     */
    private static final String LOG_PATTERN="{0} {1}: [{2}] {3}: {4}";
    public static String getLogPattern(){
        return LOG_PATTERN;
    }

    public String getExceptionType(){
        return exceptionType;
    }

    @Override
    public String toString() {
        Object[] arguments={getTimeStamp(),severity,getExceptionType(),getClass().getSimpleName(),getMessage()};
        return MessageFormat.format(getLogPattern(),arguments);
    }
    public void log(){
        Logger logger=Logger.getLogger(getClass().getName());
        Level level=null;
        // A null severity makes this switch throw NullPointerException before anything is logged.
        // ERROR and CRITICAL both map to SEVERE.
        switch (severity){
            case INFO -> level=Level.INFO;
            case WARNING -> level = Level.WARNING;
            case ERROR, CRITICAL -> level = Level.SEVERE;
        }
        logger.log(level,this.toString()+System.lineSeparator());
        // Passing this as the Throwable argument lets the handler print its stack trace. The cause
        // then goes out as a separate record.
        logger.log(level,"Stack trace: ",this);
        if(this.getCause()!=null){
            logger.log(level, "", this.getCause());
        }
    }
}
