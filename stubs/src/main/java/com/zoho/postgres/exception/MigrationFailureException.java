// Stand-in for the maker's PostgreSQL migration library: a migration step failed.
package com.zoho.postgres.exception;

public class MigrationFailureException extends Exception {

    public MigrationFailureException(String message) {
        super(message);
    }

    public MigrationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
