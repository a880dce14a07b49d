// Stand-in for the maker's toolkit commons: feeds a process's output and error lines to a ContentHandler.
package com.zoho.toolkit.commons.internal.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class StreamHandlers {

	private StreamHandlers() {
	}

	/**
	 * Reads the error stream on its own thread while the output stream is read here, so neither
	 * pipe fills up and blocks the process.
	 */
	public static <R> StreamHandler<R> streamHandler(ContentHandler<R> contentHandler) {
		return process -> {
			CompletableFuture<Void> errors = CompletableFuture.runAsync(() -> readLines(process.getErrorStream(), contentHandler::onErrorContent));
			readLines(process.getInputStream(), contentHandler::onInputContent);
			errors.join();
			return contentHandler.result();
		};
	}

	private static void readLines(InputStream in, Consumer<String> consumer) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				consumer.accept(line);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
