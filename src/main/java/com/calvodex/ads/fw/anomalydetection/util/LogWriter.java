package com.calvodex.ads.fw.anomalydetection.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * The loggers of anomaly detection: model training and scheduled analysis, and real-time
 * analysis.
 */
public class LogWriter {

    /**
     * java.util.logging returns one instance per name, so any Logger.getLogger call with this name
     * shares this logger.
     */
    public static final Logger ANOMALY_DETECTION_ML_LOGGER = Logger.getLogger("AnomalyDetectionMLLogger");

    public static final Logger ANOMALY_DETECTION_ML_RT_LOGGER = Logger.getLogger("AnomalyDetectionMLRTLogger");

    /** The stack trace of the throwable as text, for loggers that take only a message. */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
