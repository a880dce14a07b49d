// Stand-in for the maker's PostgreSQL migration library: the weight of a progress message.
package com.zoho.postgres.notification;

public enum MessageType {
    INFO, WARNING, ERROR
}
