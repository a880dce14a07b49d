/*
 * A java.util.logging formatter that writes only the message, after Formatter.formatMessage has
 * localized it and filled in its parameters, followed by the platform line separator, with no
 * level, time or source. Each thread reuses its own buffer, which is cleared on every get.
 */
package com.calvodex.o365.server.common;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	protected static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Each thread's buffer starts with room for 250 characters. The get override empties it, so
	 * text from one record never carries into the next.
	 */
	protected static final ThreadLocal<StringBuilder> STRING_BUILDER = new ThreadLocal<StringBuilder>() {
		protected StringBuilder initialValue() {
			return new StringBuilder(250);
		}

		public StringBuilder get() {
			StringBuilder sb = super.get();
			sb.setLength(0);
			return sb;
		}
	};

	public LogFormatter() {
	}

	public String format(LogRecord record) {
		String message = formatMessage(record);
		StringBuilder buf = STRING_BUILDER.get();
		buf.append(message);
		buf.append(LINE_SEPARATOR);
		return buf.toString();
	}
}
