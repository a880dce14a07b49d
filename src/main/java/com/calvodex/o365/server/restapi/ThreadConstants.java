/*
 * Fixed counts of REST API queues and worker threads, with separate smaller values for Exchange
 * object work.
 */
package com.calvodex.o365.server.restapi;

public class ThreadConstants
{
	public static final int REST_API_QUEUE_COUNT = 10;
	public static final int ADVANCED_REST_API_QUEUE_COUNT = 6;
	public static final int EXCHANGE_OBJECTS_REST_API_QUEUE_COUNT = 5;
	public static final int RESTAPI_OBJECT_THREAD_COUNT = 10;
	public static final int EXCHANGE_RESTAPI_THREAD_COUNT = 6;
}
