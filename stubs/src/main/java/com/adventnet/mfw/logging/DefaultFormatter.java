// Stand-in for the host framework's log line format (com.adventnet.mfw.logging.DefaultFormatter):
// one line per record - time, logger, level, thread, message - followed by the stack trace.
package com.adventnet.mfw.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class DefaultFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder();
        line.append('[').append(new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(record.getMillis()))).append("]|[")
                .append(new SimpleDateFormat("MM-dd-yyyy").format(new Date(record.getMillis()))).append("]|[")
                .append(record.getLoggerName()).append("]|[")
                .append(record.getLevel()).append("]|[")
                .append(record.getLongThreadID()).append("]: ")
                .append(formatMessage(record)).append('|').append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
