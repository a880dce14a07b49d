package com.adventnet.sym.adsm.start;

import java.lang.management.ManagementFactory;

/**
 * Start of the web client: the time the server process started, in milliseconds.
 */
public class StartWebClient
{
    /**
     * JVM start time in milliseconds since the epoch, read once when the class initializes.
     */
    public static final Long serverStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
}
