/*
 * Starts external processes through ProcessBuilder after passing every argument, the command
 * included, through a quoting pass. The public overloads fill in defaults one step at a time: no
 * error redirect, no output file, then overwrite rather than append. The fullest overload sets
 * directory, environment and redirection on a fresh builder. Both it and the two-argument form end
 * in the private builder method, which puts the command in front of the arguments, sanitizes the
 * list and starts the process.
 */
package com.calvodex.ads.fw.common.security;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ProcessBuilderWrapper {

    /**
     * Characters that cause an argument to be wrapped in double quotes; the set includes the space
     * character.
     */
    private static Pattern spChar = Pattern.compile("[`~!@#$%^& |'(){}<>\\[\\];]");

    public static Process executeCommand(String command, List<String> arguments, Map<String, String> environment,
            File dir) throws Exception {
        return executeCommand(command, arguments, environment, dir, Boolean.valueOf(false));
    }

    public static Process executeCommand(String command, List<String> arguments, Map<String, String> environment,
            File dir, Boolean redirectErrorStream) throws Exception {
        return executeCommand(command, arguments, environment, dir, redirectErrorStream, null);
    }

    public static Process executeCommand(String command, List<String> arguments, Map<String, String> environment,
            File dir, Boolean redirectErrorStream, File redirectOutputfile) throws Exception {
        return executeCommand(command, arguments, environment, dir, redirectErrorStream, redirectOutputfile, false);
    }

    public static Process executeCommand(String command, List<String> arguments, Map<String, String> environment,
            File dir, Boolean redirectErrorStream, File redirectOutputfile, boolean appendOutput) throws Exception {

        ProcessBuilder pb = new ProcessBuilder();
        if (dir != null) {
            pb.directory(dir);
        }
        if (environment != null) {
            // Entries are added on top of the environment the builder inherits, so existing
            // variables stay unless a key here overrides them.
            pb.environment().putAll(environment);
        }
        // A null Boolean here would throw NullPointerException on unboxing; the shorter overloads
        // pass false.
        if (redirectErrorStream) {
            pb.redirectErrorStream(true);
        }
        if (redirectOutputfile != null) {
            // Append keeps the file's existing content; otherwise the file is truncated when the
            // process starts.
            if(appendOutput){
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(redirectOutputfile));
            }
            else{
                pb.redirectOutput(redirectOutputfile);
            }
        }
        return executeCommand(pb, command, arguments);

    }

    public static Process executeCommand(String command, List<String> arguments) throws Exception {
        return executeCommand(new ProcessBuilder(), command, arguments);
    }

    private static Process executeCommand(ProcessBuilder pb, String command, List<String> arguments) throws Exception {
        if (arguments == null) {
            arguments = new ArrayList<String>();
        }
        // After this call the list holds the command at index 0 followed by the quoted arguments,
        // which is the form ProcessBuilder.command expects.
        arguments = sanitizeArguments(command, arguments);
        Process process = pb.command(arguments).start();   

        return process;
    }

    private static ArrayList<String> sanitizeArguments(String command, List<String> arguments) {
        // The command is inserted into the caller's own list, so that list is changed and must be
        // modifiable, or add throws UnsupportedOperationException.
        arguments.add(0, command);
        return sanitizeArguments(arguments);
    }

    public static ArrayList<String> sanitizeArguments(List<String> arguments) {
        ArrayList<String> sanitizedArguments = new ArrayList<String>();

        for (int i = 0; i < arguments.size(); i++) {

            String temp = arguments.get(i).trim();

            // Only one quote character is removed from each end, and the two ends are handled
            // independently, so "abc' becomes abc.
            if (temp.startsWith("'") || temp.startsWith("\"")) {
                temp = temp.substring(1);
            }

            if (temp.endsWith("'") || temp.endsWith("\"")) {
                temp = temp.substring(0, temp.length() - 1);
            }

            StringBuilder buf = new StringBuilder();
            // Example: say "hi" has a double quote and no single quote, so it becomes 'say "hi"';
            // a b has neither but matches the space in spChar, so it becomes "a b".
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
