/*
 * Enumerates the four connector types, as constants with no extra data.
 */
package com.calvodex.adap.dataengine.commons.connector;

public enum ConnectorType {
	TCP, TCP_NETTY, REST, HTTP_NETTY
}
