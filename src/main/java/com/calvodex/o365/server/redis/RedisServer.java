/*
 * Runs the Redis executable on its own thread and watches its console output. run calls
 * tryStart(false). If the output reports a corrupted RDB file, tryStart destroys the process and
 * throws, and run deletes ompredis.rdb and calls tryStart(true) once. tryStart picks a free port,
 * writes it back to the shared port field and records the process once Redis reports it is ready.
 * RedisManager reads these fields to connect and to check the process.
 */
package com.calvodex.o365.server.redis;

import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

class RedisServer extends Thread {
    static Object sync = new Object();
    /**
     * Set only after the ready line is seen, so until then RedisManager.isProcessAlive reports
     * false even though the process is running.
     */
    static Process redisProcess = null;
    /**
     * Start of the free-port search; replaced by the chosen port, so a later start searches from
     * there.
     */
    static int port = 6379;
    static boolean isReady = false;
    public static String host = "127.0.0.1";
    public static boolean isIsReady() {
        return isReady;
    }
    public static Process getRedisProcess() {
        return redisProcess;
    }
    public static int getCurrentPort() {
        return port;
    }
    @Override
    public void run() {
        String redishome = null;
        String redisData = null;
        String serverHome = null;
        try {
            serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
            redishome = serverHome+ File.separator+"redis";

            redisData = redishome+File.separator+"data";
            tryStart(false);
        }
        catch (IllegalStateException illegalStateException) {
            // Only this message triggers the delete-and-retry; any other failure ends the thread
            // after logging.
            if(illegalStateException.getMessage().equalsIgnoreCase("RDB_FILE_CORRUPTED")) {
                boolean deletionStatus = FileUtil.deleteFile(new File(redisData+File.separator+"ompredis.rdb"));
                if(deletionStatus) {
                    try {
                        tryStart(true);
                    } catch (Exception e) {
                        CommonConstants.logger.log(Level.INFO, "Exception while restarting server", e);
                    }

                }
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "Exception while starting server", e);
        }
    }
    private void tryStart(boolean isRetry) throws Exception {
        String redishome;
        String redisExe;
        String redisExeHome;
        String redisData;
        String redisLogs;
        String redisConfFileName;
        String serverHome;
        serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
        redishome = serverHome+File.separator+"redis";
        redisExeHome = redishome+File.separator+"bin";
        redisConfFileName = redishome+File.separator+"conf"+File.separator+"redis.conf";

        // The 32-bit build runs a separate executable.
        if("32".equalsIgnoreCase(CommonUtil.getBuildArchitecture())){
            redisExe   = redisExeHome+File.separator+"omp-redis-server-32.exe";
        } else {
            redisExe   = redisExeHome+File.separator+"omp-redis-server.exe";
        }
        redisData = redishome+File.separator+"data";
        redisLogs = redishome+File.separator+"logs";
        File f = new File(redisData);
        File logs = new File(redisLogs);
        f.mkdirs();
        logs.mkdirs();
        // the data directory is passed on the command line instead of the conf file
        com.calvodex.o365.server.util.FileUtil.removeEntryFromConfFile(redisConfFileName, "dir");
        List<String> command = new ArrayList<>();
        command.add(redisExe);
        command.add(redisConfFileName);
        Integer availablePort= RedisManager.getAvailablePort(port, 100);
        port = availablePort;
        command.add("--port");
        command.add(availablePort.toString());
        command.add("--dir");
        // Relative to the working directory bin, this resolves to redis/data.
        command.add("../data");
        // creating the process
        ProcessBuilder p = new ProcessBuilder(command);
        p.directory(new File(redisExeHome));
        // Merges error output into standard output so the corruption messages are seen by the
        // loop.
        p.redirectErrorStream(true);
        String str;
        String result ="";
        Process localProcess = p.start();
        // use input stream reader
        BufferedReader buf = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
        // Runs until Redis exits and closes its output, so this thread lives as long as the
        // server.
        while ((str = buf.readLine()) != null) {
            result+=str+"\n";
            CommonConstants.logger.log(Level.FINE, "Redis Server Start Log :: " + str);
            // The whole line must equal this text, ignoring case, for the process to be marked
            // ready.
            if(str.equalsIgnoreCase("Ready to accept connections")){
                isReady = true;
                redisProcess = localProcess;
            } else if ((str.toLowerCase().contains("rdb error detected") || str.toLowerCase().contains("wrong signature trying to load db")) && (!isRetry)) {
                buf.close();
                localProcess.destroy();
                throw new IllegalStateException("RDB_FILE_CORRUPTED");
            }
        }
        buf.close();
    }
}
