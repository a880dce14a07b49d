// Stand-in for the maker's PostgreSQL migration library: receives the progress of a migration.
// The message is a java.text.MessageFormat pattern filled with the additional values.
package com.zoho.postgres.notification;

import com.zoho.postgres.migrate.MigrationStatus;

public interface MigrationNotifier {

    void notify(MigrationStatus status, MessageType type, String message, Object... additionalInfo);
}
