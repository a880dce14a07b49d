/*
 * Starts external processes from a command and argument list, optionally with a working directory,
 * extra environment entries and output redirection. Every public overload ends in the private
 * executeCommand, which puts the command in front of the arguments, rewrites each token through
 * sanitizeArguments and then starts the process. The Process is returned unread, so the caller
 * owns its streams and its exit status.
 */
package com.calvodex.ads.fw.common.security;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ProcessBuilderWrapper {
	/**
	 * Any token containing one of these characters and no double quote is wrapped in double
	 * quotes; a space is in the set, so any token with a space is wrapped.
	 */
	private static Pattern spChar = Pattern.compile("[`~!@#$%^& |'(){}\\[\\];]");

	public static Process executeCommand(String command, List<String> arguments, Map<String, String> environment, File dir) throws Exception {
		return ProcessBuilderWrapper.executeCommand(command, arguments, environment, dir, false);
	}

	public static Process executeCommand(String command, List<String> arguments, Map<String, String> environment, File dir, Boolean redirectErrorStream) throws Exception {
		return ProcessBuilderWrapper.executeCommand(command, arguments, environment, dir, redirectErrorStream, null);
	}

	public static Process executeCommand(String command, List<String> arguments, Map<String, String> environment, File dir, Boolean redirectErrorStream, File redirectOutputfile) throws Exception {
		ProcessBuilder pb = new ProcessBuilder();
		if (dir != null) {
			pb.directory(dir);
		}
		if (environment != null) {
			pb.environment().putAll(environment);
		}
		// This value is unboxed, so a null Boolean throws NullPointerException here.
		if (redirectErrorStream) {
			pb.redirectErrorStream(true);
		}
		if (redirectOutputfile != null) {
			pb.redirectOutput(redirectOutputfile);
		}
		return ProcessBuilderWrapper.executeCommand(pb, command, arguments);
	}

	public static Process executeCommand(String command, List<String> arguments) throws Exception {
		return ProcessBuilderWrapper.executeCommand(new ProcessBuilder(), command, arguments);
	}

	private static Process executeCommand(ProcessBuilder pb, String command, List<String> arguments) throws Exception {
		// A null list becomes empty, so the process gets only the command.
		if (arguments == null) {
			arguments = new ArrayList<String>();
		}
		arguments = sanitizeArguments(command, arguments);

		Process process = pb.command(arguments).start();
		return process;
	}

	private static ArrayList<String> sanitizeArguments(String command, List<String> arguments) {
		// This inserts into the list passed in, so the caller's list gains the command at index 0
		// and must allow additions.
		arguments.add(0, command);
		ArrayList<String> sanitizedArguments = new ArrayList<>();
		for (int i = 0; i < arguments.size(); i++) {
			String temp = arguments.get(i).trim();
			// One quote is stripped from each end independently, then the token is re-quoted by
			// its content: 'ls -l' becomes ls -l, which holds a space and turns into "ls -l",
			// while a"b holds a double quote and turns into 'a"b'.
			if (temp.startsWith("'") || temp.startsWith("\"")) {
				temp = temp.substring(1);
			}
			if (temp.endsWith("'") || temp.endsWith("\"")) {
				temp = temp.substring(0, temp.length() - 1);
			}

			StringBuilder buf = new StringBuilder();
			if (temp.indexOf("\"") > -1) {
				if (temp.indexOf("'") > -1) {
					throw new IllegalArgumentException("Can't handle single and double quotes in same argument");
				} else {
					temp = buf.append("'").append(temp).append("'").toString();
				}
			} else if (spChar.matcher(temp).find()) {
				temp = buf.append("\"").append(temp).append("\"").toString();
			}
			sanitizedArguments.add(temp);
		}
		return sanitizedArguments;
	}
}
