/*
 * Groups the framework's concrete exception kinds as static nested subclasses of
 * MgmtFwBaseException, and the outer class holds only the shared ERROR_MESSAGE_FORMAT. Each nested
 * class stores one value of its own ErrorType enum and overrides toString to feed the base
 * LOG_PATTERN. CacheSaveError and ActionError render the instance severity. ProcessError and
 * ManagementTaskError always render ERROR. DataError and DBError always render CRITICAL, put
 * getExceptionType() in the type slot and append the error type to the message text.
 */
package com.calvodex.wsmfw.apf.mgmtfw.exceptions;

import java.text.MessageFormat;

/***
 * MgmtFwException class representing different types of management framework errors.
 */
public class MgmtFwException extends Throwable {

    /**
     * Indices start at 1 and argument index 0 is never referenced, so callers pass an empty first
     * argument before the type and the message.
     */
    public static final String ERROR_MESSAGE_FORMAT="\nError Type: {1}\nError Message: {2}";

    /**
     * Each nested class declares its own ErrorType, so same-named constants such as UNKNOWN_ERROR
     * in different classes are distinct and not interchangeable.
     */
    public static class CacheSaveError extends MgmtFwBaseException{
        public enum ErrorType {
            CACHE_CONNECTION_ERROR,
            CACHE_WRITE_ERROR,
            CACHE_READ_ERROR,
            CACHE_KEY_ERROR,
            CACHE_EXPIRY_ERROR
        }

        private ErrorType errorType;

        /**
         * The two- and three-argument constructors keep the base default severity of ERROR. Only
         * the four-argument form sets it.
         */
        public CacheSaveError(String errorMessage,ErrorType errorType){
            super(errorMessage);
            this.errorType=errorType;
        }
        public CacheSaveError(String errorMessage,ErrorType errorType,Throwable cause){
            super(errorMessage,cause);
            this.errorType=errorType;
        }
        public CacheSaveError(String errorMessage, Severity severity,ErrorType errorType,Throwable cause){
            super(errorMessage,severity,cause);
            this.errorType=errorType;
        }

        @Override
        public String toString() {
            // The errorType constant replaces the base type label in slot {2}, e.g.
            // CACHE_READ_ERROR with message "miss" at WARNING gives "<time> WARNING:
            // [CACHE_READ_ERROR] CacheSaveError: miss". A null errorType prints as "null".
            Object[] arguments = {getTimeStamp(), getSeverity(), errorType, getClass().getSimpleName(), getMessage()};
            return MessageFormat.format(getLogPattern(), arguments);
        }
    }
    public static class ActionError extends MgmtFwBaseException {

        public enum ErrorType {
            ACTION_START_ERROR,
            ACTION_EXECUTION_ERROR,
            ACTION_INITIALIZATION_ERROR,
            UNKNOWN_ERROR
        }

        private ErrorType errorType;

        public ActionError(String errorMessage, ErrorType errorType) {
            super(errorMessage);
            this.errorType = errorType;
        }

        public ActionError(String errorMessage, ErrorType errorType, Throwable cause) {
            super(errorMessage, cause);
            this.errorType = errorType;
        }
        /**
         * The severity passed here is what toString and log() report, since toString reads
         * getSeverity().
         */
        public ActionError(String errorMessage, Severity severity, ErrorType errorType,Throwable cause){
            super(errorMessage,severity,cause);
            this.errorType=errorType;
        }

        @Override
        public String toString() {
            Object[] arguments = {getTimeStamp(), getSeverity(), errorType, getClass().getSimpleName(), getMessage()};
            return MessageFormat.format(getLogPattern(), arguments);
        }
    }

    /**
     * Has no constructor taking a severity, and toString renders a fixed ERROR whatever
     * setSeverity stored. log() still picks its level from getSeverity().
     */
    public static class ProcessError extends MgmtFwBaseException {

        private ErrorType errorType;

        public enum ErrorType {
            PROCESS_CREATE_ERROR,
            PROCESS_START_ERROR,
            PROCESS_SCHEDULE_ERROR,
            PROCESS_STOP_ERROR,
            PROCESS_IO_ERROR,
            SUB_PROCESS_INIT_ERROR,
            SUB_PROCESS_START_ERROR,
            SUB_PROCESS_EXECUTION_ERROR,
            UNKNOWN_ERROR
        }

        public ProcessError(String errorMessage, ErrorType errorType) {
            super(errorMessage);
            this.errorType = errorType;
        }

        public ProcessError(String errorMessage, ErrorType errorType, Throwable cause) {
            super(errorMessage, cause);
            this.errorType = errorType;
        }
        @Override
        public String toString(){
            // Severity.ERROR is a constant here, so "<time> ERROR: [PROCESS_IO_ERROR]
            // ProcessError: msg" comes out even after setSeverity(WARNING).
            Object[] arguments={getTimeStamp(),Severity.ERROR,errorType,getClass().getSimpleName(),getMessage()};
            return MessageFormat.format(getLogPattern(),arguments);
        }
    }

    /**
     * Represents management task errors.
     *
     */
    public static class ManagementTaskError extends MgmtFwBaseException {
        private ErrorType errorType;
        public static enum ErrorType {
            MANAGEMENT_INITIALIZATION_ERROR,
            UNKNOWN_ERROR
        }
        public ManagementTaskError(String errorMessage, ErrorType errorType) {
            super(errorMessage);
            this.errorType = errorType;
        }

        public ManagementTaskError(String errorMessage, ErrorType errorType, Throwable cause) {
            super(errorMessage, cause);
            this.errorType = errorType;
        }

        @Override
        public String toString() {
            // Like ProcessError, renders a fixed ERROR, with MANAGEMENT_INITIALIZATION_ERROR or
            // UNKNOWN_ERROR in the bracketed slot.
            Object[] arguments = {getTimeStamp(), Severity.ERROR, errorType, getClass().getSimpleName(), getMessage()};
            return MessageFormat.format(getLogPattern(), arguments);
        }
    }


    /***
     * Represents data processing error.
     */
    public static class DataError extends MgmtFwBaseException {

        public final String exceptionType = "DATA_ERROR";

        public enum ErrorType {
            FILE_READ_ERROR,
            INVALID_INPUT,
            MISSING_PARAMETER,
            ILLEGAL_ARGUMENT_ERROR,
            SERIALIZATION_ERROR,
            DESERIALIZATION_ERROR,
            DATA_PROCESSING_ERROR,
            DATA_HANDLING_ERROR
        }

        private ErrorType errorType;

        public DataError(String errorMessage, ErrorType errorType) {
            super(errorMessage);
            this.errorType = errorType;
        }

        public DataError(String errorMessage, ErrorType errorType, Throwable cause) {
            super(errorMessage, cause);
            this.errorType = errorType;
        }
        @Override
        public String toString(){
            // Slot {4} holds the message, then the error type, then the message again. Message
            // "bad id" with INVALID_INPUT ends "DataError: bad id\nError Type: INVALID_INPUT
            // \nError Message: bad id". The bracketed slot shows getExceptionType(), not
            // errorType.
            Object[] arguments={getTimeStamp(),Severity.CRITICAL,getExceptionType(),getClass().getSimpleName(),getMessage()+"\nError Type: "+errorType+" \nError Message: "+getMessage()};
            return MessageFormat.format(getLogPattern(),arguments);
        }

    }

    /***
     * Represents database related errors.
     */
    public static class DBError extends MgmtFwBaseException {

        public final String exceptionType = "DATABASE_ERROR";

        public enum ErrorType {
            DATABASE_ERROR,
            DATABASE_CONNECTION_ERROR,
            DATABASE_QUERY_ERROR,
            UNKNOWN_ERROR
        }

        private ErrorType errorType;

        public DBError(String errorMessage, ErrorType errorType) {
            super(errorMessage);
            this.errorType = errorType;
        }

        public DBError(String errorMessage, ErrorType errorType, Throwable cause) {
            super(errorMessage, cause);
            this.errorType = errorType;
        }
        @Override
        public String toString(){
            // The main line reports CRITICAL and getExceptionType(). The error type shows only in
            // the appended block.
            Object[] arguments={getTimeStamp(),Severity.CRITICAL,getExceptionType(),getClass().getSimpleName(),getMessage()};
            // Argument 0 is left empty so errorType and the message fill the pattern's {1} and
            // {2}.
            String errorMessage= MessageFormat.format(ERROR_MESSAGE_FORMAT,"",errorType,getMessage());
            // The suffix follows the formatted line, e.g. "... DBError: timeout\nError Type:
            // DATABASE_QUERY_ERROR\nError Message: timeout".
            return MessageFormat.format(getLogPattern(),arguments)+errorMessage;
        }
    }
}
