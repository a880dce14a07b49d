// Stand-in for the maker's toolkit commons: runs a command and hands its streams to a StreamHandler.
package com.zoho.toolkit.commons.internal.process;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class Exec<R> {

	private final List<String> command;
	private final Supplier<StreamHandler<R>> streamHandler;

	private Exec(List<String> command, Supplier<StreamHandler<R>> streamHandler) {
		this.command = command;
		this.streamHandler = streamHandler;
	}

	public static Builder<Void> builder(List<String> command) {
		return new Builder<>(command, null);
	}

	/**
	 * Starts the command, lets the stream handler read it to the end, then waits for it to exit.
	 */
	public ProcessResult<R> execute() throws Exception {
		Process process = new ProcessBuilder(command).start();
		try {
			R result = streamHandler == null ? null : streamHandler.get().handle(process);
			process.waitFor();
			return new ProcessResult<>(result);
		} finally {
			process.destroy();
		}
	}

	public static class Builder<R> {

		private final List<String> command;
		private final Supplier<StreamHandler<R>> streamHandler;

		private Builder(List<String> command, Supplier<StreamHandler<R>> streamHandler) {
			this.command = new ArrayList<>(command);
			this.streamHandler = streamHandler;
		}

		public <T> Builder<T> streamHandler(Supplier<StreamHandler<T>> streamHandler) {
			return new Builder<>(command, streamHandler);
		}

		public Exec<R> build() {
			return new Exec<>(command, streamHandler);
		}
	}
}
