/*
 * Runs commands on remote Linux hosts over SSH, sets file permissions there and copies local files
 * or directory trees to them, using JSch with password login. Each public call opens its own
 * session on the shared static port. It applies the shared session options through
 * configureSession, opens an exec or sftp channel, and disconnects both when done. runScriptFile
 * joins the two halves: it chmods a remote script over SFTP and then runs it over an exec channel.
 * Copies walk the local tree recursively, moving the SFTP channel's working directory down and
 * back up, and run each file upload under one static lock.
 */
package com.calvodex.ads.fw.agent.installation;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LinuxHandler {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(LinuxHandler.class.getName());

    /**
     * Permission mode as octal digits, parsed base 8 at each chmod, so "755" becomes 493
     * (rwxr-xr-x). It is shared by every caller and can be changed through setChmodPermisson.
     */
    private static String chmodPermisson = "755";
    /**
     * Port for every session except those opened by the copyToRemoteHost overload that takes its
     * own port.
     */
    private static int port = 22;

    /**
     * Options copied onto every new session by configureSession. The default turns off strict host
     * key checking, so hosts connect without a known_hosts entry.
     */
    private static Map<String, String> sessionConfig = new HashMap<String, String>() {
        {
            put("StrictHostKeyChecking", "no");
        }
    };

    /**
     * For executing single commands
     *
     * @param hostname
     * @param user
     * @param password
     * @param command
     * @return the output, error output and exit status of the command
     * @throws Exception
     */
    public static ProcessResponse executeCommand(String hostname, String user, String password, String command) throws Exception {
        JSch jSch = new JSch();
        ChannelExec exec = null;
        StringBuffer inputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        Session session = null;
        try {
            session = jSch.getSession(user, hostname, port);
            session.setPassword(password);
            configureSession(session);
            session.connect();
            exec = (ChannelExec) session.openChannel("exec");
            exec.setCommand(command);
            // No local stream is attached to stdin or stderr; output is collected by polling the
            // channel's streams below.
            exec.setInputStream(null);
            exec.setErrStream(null);
            exec.connect();
            InputStream inputStream = exec.getInputStream();
            InputStream errorStream = exec.getErrStream();
            byte[] temp = new byte[1024];
            // Polls without blocking until the channel closes. Each read of up to 1024 bytes is
            // stored with an added newline, so a 1500-byte output may be stored as a 1024-byte
            // chunk and a 476-byte chunk, each followed by \n.
            while (true) {
                while (inputStream.available() > 0) {
                    int i = inputStream.read(temp, 0, 1024);
                    String line = new String(temp, 0, i);
                    inputBuffer.append(line + "\n");
                }
                while (errorStream.available() > 0) {
                    int i = errorStream.read(temp, 0, 1024);
                    if (i < 0) {
                        break;
                    }
                    String line = new String(temp, 0, i);
                    errorBuffer.append(line + "\n");
                }

                if (exec.isClosed()) {
                    // Bytes may still arrive after close, so the loop runs again until both
                    // streams are drained before the exit status is read.
                    if ((inputStream.available() > 0) || (errorStream.available() > 0)) {
                        continue;
                    }
                    ProcessResponse response = new ProcessResponse(inputBuffer.toString(), errorBuffer.toString(), exec.getExitStatus());
                    return response;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while Executing command on remote machine. Error:" + e.getLocalizedMessage());
            // Errors are logged and rethrown; the finally block still disconnects the channel and
            // the session.
            throw e;
        } finally {
            if (exec != null) {
                exec.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * @param hostname
     * @param user
     * @param password
     * @param file
     * @return true if successfully set CHMOD else false.
     */
    public static boolean setCHMOD(String hostname, String user, String password, String file) {
        return setCHMOD(hostname, user, password, new String[] { file });
    }

    /**
     * @param hostname
     * @param user
     * @param password
     * @param files
     * @return true if successfully set CHMOD for all else false.
     */

    public static boolean setCHMOD(String hostname, String user, String password, String[] files) {
        // Opens one SFTP session for all files. A failing file sets the result to false, but the
        // remaining files are still attempted. A connection failure returns false at once.
        JSch jSch = new JSch();
        Session session = null;
        boolean flag = true;
        ChannelSftp channel = null;
        try {
            session = jSch.getSession(user, hostname, port);
            session.setPassword(password);
            configureSession(session);
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            for (String filepath : files) {
                try {
                    if (!setCHMOD(filepath, channel)) {
                        flag = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    flag = false;
                }
            }
            session.disconnect();

        } catch (JSchException e) {
            e.printStackTrace();
            logger.severe("Exception while Setting permissons to the remote files. Error:" + e.getLocalizedMessage());
            return false;

        } finally {
            if (session != null) {
                session.disconnect();
            }
            if (channel != null) {
                channel.disconnect();
            }
        }
        return flag;
    }

    public static ProcessResponse runScriptFile(String hostname, String user, String password, String command, String pathToFile, String params) throws Exception {
        // With command "sh", path "/tmp/run.sh" and params "-v" this yields "sh /tmp/run.sh -v";
        // the parts are joined with single spaces and not quoted.
        String commandtoExecute = command + " " + pathToFile + " " + params;
        boolean chmodSet = setCHMOD(hostname, user, password, pathToFile);
        // A failed chmod is only logged, and the command runs anyway.
        if (!chmodSet) {
            logger.severe("Failed to set permisson. Moving Forward .File: " + pathToFile);
        }
        return executeCommand(hostname, user, password, commandtoExecute);
    }

    private static boolean setCHMOD(String destination, ChannelSftp channel) {
        try {
            // Octal parse: "755" gives 493. SFTP errors become false, while a permission string
            // that is not octal makes parseInt throw instead.
            channel.chmod(Integer.parseInt(chmodPermisson, 8), destination);
            return true;
        } catch (SftpException ex) {
            ex.printStackTrace();
            logger.severe("Exception while Setting permissons to the remote files. Error:" + ex.getLocalizedMessage());
            return false;
        }
    }

    public static boolean copyToRemoteHost(String hostName, String userName, String password, String source, String destination) throws JSchException, SftpException, IOException {
        return copyToRemoteHost(hostName, userName, password, source, destination, null);
    }

    public static boolean copyToRemoteHost(String hostName, String userName, String password, String source, String destination, String[] exclude) throws JSchException, SftpException, IOException {
        // Uses the shared port and overwrite mode.
        return copyToRemoteHost(hostName, userName, password, source, destination, exclude, port, false);
    }

    public static boolean copyToRemoteHost(String hostName, String userName, String password, String source, String destination, String[] exclude, int portNum, boolean isAppend)
        throws com.jcraft.jsch.SftpException, JSchException, IOException {
        Session session = null;
        ChannelSftp channel = null;
        // The mode applies to the top-level upload; files reached inside a directory are written
        // in OVERWRITE mode through the four-argument executeCopy.
        int mode = isAppend ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE;
        try {

            JSch jSch = new JSch();
            session = jSch.getSession(userName, hostName, portNum);
            session.setPassword(password);
            configureSession(session);
            session.connect();
            channel = null;
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            try {
                // The working directory must be destination, because executeCopy creates
                // directories and uploads files relative to it.
                channel.cd(destination);
            } catch (Exception e) {
                e.getLocalizedMessage();
                String location = "";
                // Builds each ancestor in turn: "/opt/app/bin" splits into "", "opt", "app",
                // "bin", so mkdir runs on "/opt", "/opt/app" and "/opt/app/bin". Errors, such as a
                // directory that already exists, are printed and skipped. Index 0 is skipped, so
                // an absolute path is expected.
                String[] folders = destination.split("/");
                for (int i = 1; i < folders.length; i++) {
                    location = location + "/" + folders[i];
                    try {
                        channel.mkdir(location);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                // If the directory still cannot be entered, this throws and the whole copy fails.
                channel.cd(destination);
            }
            executeCopy(new File(source), destination, channel, exclude, mode);
            channel.disconnect();
            session.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while Copying Files to remote machine. Error:" + e.getLocalizedMessage());
            throw e;

        } finally {
            if (session != null) {
                session.disconnect();

            }
            if (channel != null) {
                channel.disconnect();
            }
        }
        // Success returns true; failures surface as exceptions rather than false.
        return true;
    }

    /**
     * One static lock, so uploads from concurrent copies run one at a time.
     */
    private static final Lock PUT_FILE_LOCK = new ReentrantLock();

    private static boolean executeCopy(File localFile, String destPath, ChannelSftp clientChannel, String[] exclude) throws IOException, com.jcraft.jsch.SftpException {
        return executeCopy(localFile, destPath, clientChannel, exclude, ChannelSftp.OVERWRITE);
    }

    private static boolean executeCopy(File localFile, String destPath, ChannelSftp clientChannel, String[] exclude, int mode) throws IOException, com.jcraft.jsch.SftpException {
        FileInputStream localfile = null;
        try {
            if (localFile.isDirectory()) {
                if (exclude != null) {
                    for (String toExclude : exclude) {
                        // Excluded names are matched against directories only, ignoring case, and
                        // a match skips the whole subtree.
                        if (localFile.getName().equalsIgnoreCase(toExclude)) {
                            return true;
                        }
                    }
                }

                try {
                    // stat and mkdir are relative to the current remote directory, which is
                    // destPath at this point.
                    clientChannel.stat(localFile.getName());
                } catch (SftpException e) {
                    clientChannel.mkdir(localFile.getName());
                }
                destPath = destPath + "/" + localFile.getName();
                // Each created or existing directory gets the shared permission; a failure is
                // logged and the copy continues.
                boolean chmodSet = setCHMOD(destPath, clientChannel);
                if (!chmodSet) {
                    logger.severe("Failed to set permisson. Moving Forward .File: " + destPath);
                }
                clientChannel.cd(destPath);
                File[] files = localFile.listFiles();
                for (File file : files) {
                    executeCopy(file, destPath, clientChannel, exclude);
                }
                // Returns the working directory to the parent so sibling entries land beside this
                // directory; "/opt/app/conf" goes back to "/opt/app".
                clientChannel.cd(destPath.substring(0, destPath.lastIndexOf('/')));

            } else {
                localfile = new FileInputStream(localFile);
                PUT_FILE_LOCK.lock();
                // Uploads under the local file name into the current remote directory, holding the
                // lock for the transfer.
                clientChannel.put(localfile, localFile.getName(), mode);
                localfile.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while Copying Files to remote machine. Error:" + e.getLocalizedMessage());
            throw e;
        } finally {
            try {
                // Releases the lock and closes the stream; errors here are printed and ignored.
                PUT_FILE_LOCK.unlock();
                if (localfile != null) {
                    localfile.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return true;
    }

    private static void configureSession(Session session) {
        try {
            // Copies every entry onto the session; any error is printed and swallowed, so the
            // caller still connects.
            for (Iterator iterator = sessionConfig.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry configEntry = (Map.Entry) iterator.next();
                session.setConfig((String) configEntry.getKey(), (String) configEntry.getValue());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This static setter changes behaviour for all later calls from every thread; the value must
     * be octal digits.
     */
    public static void setChmodPermisson(String permission) {
        chmodPermisson = permission;
    }

    /**
     * Applies to every session except copies that pass their own port.
     */
    public static void setPort(int port) {
        LinuxHandler.port = port;
    }

    /**
     * Replaces the whole map, so the default host key option is dropped unless the new map
     * includes it again.
     */
    public static void setSessionConfig(Map<String, String> configMap) {
        sessionConfig = configMap;
    }
}
