/*
 * Starts, checks, stops and hands out connections to a local Redis server. getJedisPool builds one
 * shared pool on first use, after pingServer or checkAndStartServer confirms a server is
 * answering; checkAndStartServer repeats startServer, which runs a RedisServer thread and polls
 * pingServer until it answers. The password read from redis.conf by setPassword is used by every
 * ping, auth and pool connection. stopServer asks Redis to shut down, then destroys the tracked
 * process, then kills any leftover server executable by path. Port, host and process handle are
 * static fields of RedisServer that both classes read.
 */
package com.calvodex.o365.server.redis;

import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.license.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisManager {

    static JedisPool jedisPool = null;
    static Object sync = new Object();
    static boolean isRunning = false;
    static String password = null;

    /**
     * Caps the pool at 50 connections with 5 to 25 kept idle, checks each connection on borrow, on
     * return and while idle, evicts connections idle over 60 s (3 checked per run), and makes
     * callers wait when all 50 are taken.
     */
    private static JedisPoolConfig getPoolConfig(Properties props) {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(50);
        poolConfig.setMaxIdle(25);
        poolConfig.setMinIdle(5);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        poolConfig.setTestWhileIdle(true);
        poolConfig.setMinEvictableIdleTimeMillis(60000L);
        poolConfig.setTimeBetweenEvictionRunsMillis(60000L);
        poolConfig.setNumTestsPerEvictionRun(3);
        poolConfig.setBlockWhenExhausted(true);
        return poolConfig;
    }
    /**
     * Double-checked locking on sync, so only one thread can start the server and build the pool.
     * If the server neither starts nor answers a ping, null is returned and the next call tries
     * again.
     */
    protected static JedisPool getJedisPool() {
        if (jedisPool == null) {
            synchronized (sync) {
                if (jedisPool == null) {
                    // A retry of 5 allows up to 6 startServer attempts.
                    boolean started = checkAndStartServer(5);
                    CommonConstants.logger.log(Level.INFO, "redis server started:{0}", started);
                    if(started || pingServer()) {
                        // Connect and socket timeouts are 2000 ms and database 0 is used, on the
                        // port the server was actually started on.
                        jedisPool = new JedisPool(getPoolConfig(null), "127.0.0.1", RedisServer.getCurrentPort(), 2000, 2000, password, 0, null);
                    }
                }
            }
        }
        return jedisPool;
    }
    public static void setPassword() {
        Properties props = getServerProps();
        password = props.getProperty("requirepass");
        // When requirepass equals this literal, a random password is generated and passed to
        // RedisCli.changePassword; any other value only has its double quotes removed.
        if(password.equalsIgnoreCase("Stonebraker")) {
            String newPassword = PersistenceUtil.generateRandomPassword();
            RedisCli.changePassword(newPassword);
        } else {
            password = password.replace("\"", "");
        }

    }
    public static void setPassword(String newPassword) {
        password = newPassword;
    }
    public static void setJedisPool(JedisPool newJedisPool) {
        jedisPool = newJedisPool;
    }
    /**
     * Returns null on any failure, such as a missing conf file, after logging it.
     */
    public static Properties getServerProps(){
        try {
            // read the key/value pairs of the Redis configuration file
            Properties props = new Properties();
            FileReader fileReader = new FileReader(new File(System.getProperty("server.home") + File.separator + "redis" + File.separator + "conf"+ File.separator + "redis.conf"));
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String readLine;

            // Each line is split on single spaces and only the first two tokens are kept, so a
            // value containing spaces is cut short. A line with no space, including an empty line,
            // is skipped.
            while ((readLine = bufferedReader.readLine()) != null) {
                String[] p = readLine.split(" ");
                if (p.length > 1) {
                    props.put(p[0], p[1]);
                }
            }
            fileReader.close();
            bufferedReader.close();
            return props;
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "", e);
            return null;
        }
    }
    /**
     * Synchronized so concurrent callers cannot launch two servers. Returns true at once if the
     * tracked process is alive; otherwise it starts a RedisServer thread, waits 5 s, then polls
     * with a 10-minute limit and 5 retries. A null result from isServerReady fails unboxing inside
     * the try and ends as false.
     */
    public static synchronized boolean startServer() {
        try {
            Logger logger = Logger.getLogger("O365Logger");
            logger.log(Level.INFO, "Going to start Redis Server");
            if(isProcessAlive()) {
                return true;
            }

            logger.log(Level.INFO, "Redis Server Process not alive.");
            RedisServer redisServer = new RedisServer();
            redisServer.start();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                CommonConstants.logger.log(Level.INFO, "", e);
            }
            Boolean isReady = isServerReady(Long.valueOf(600000L), Integer.valueOf(5));
            logger.log(Level.INFO, "Redis Server Started.:{0}", isReady);
            return isReady;
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "", e);
            return false;
        }
    }
    /**
     * Checks ports from port to port+range inclusive by binding each in turn, returning the first
     * that binds or null if none does; for 6379 and 100 that is 6379 to 6479. Each busy port adds
     * one level of recursion.
     */
    static Integer getAvailablePort(int port, int range) {
        return getAvailablePort(port, range, port+range);
    }

    private static Integer getAvailablePort(int port, int range, int max) {
        try {
            if(port > max) {
                return null;
            }

            ServerSocket s =  new ServerSocket(port);
            s.setReuseAddress(true);
            s.close();
            return port;
        } catch (Exception e) {
            port++;
            return getAvailablePort(port, range, max);
        }
    }

    /**
     * Null arguments default to 20 minutes and 5 retries. Running out of time or retries, or an
     * interrupt, is logged and gives null instead of false.
     */
    public static Boolean isServerReady(Long waitTime, Integer retry) {
        try {
            return isServerReady(waitTime != null ? waitTime : 20 * 60 * 1000, retry != null ? retry : 5, System.currentTimeMillis());
        } catch (IllegalStateException | TimeoutException | InterruptedException e) {
            CommonConstants.logger.log(Level.INFO, "", e);
            return null;
        }
    }
    /**
     * Pings back to back with no pause, so with retry 5 it pings at most 6 times; the time limit
     * only matters if pings themselves are slow.
     */
    private static boolean isServerReady(long waitTime, int retry, long startTime) throws InterruptedException, TimeoutException {
        if(pingServer()) {
            return true;
        } else if(startTime + waitTime < System.currentTimeMillis()) {
            throw new TimeoutException("Max wait time reached");
        } else if(retry == 0) {
            throw new IllegalStateException("Max retry count reached..");
        }
        return isServerReady(waitTime, retry - 1, startTime);
    }
    /**
     * exitValue throws IllegalThreadStateException while the process is still running, which is
     * read as alive; a process never recorded counts as not alive.
     */
    public static boolean isProcessAlive() {
        if(RedisServer.redisProcess != null) {
            try {
                RedisServer.redisProcess.exitValue();
                return false;
            } catch (IllegalThreadStateException e) {
                return true;
            }
        }
        return false;
    }
    /**
     * A shutdown command is tried first, then the process is destroyed up to twice, and killServer
     * runs last whatever the earlier steps did.
     */
    public static void stopServer() {
        try {
            Jedis jedis = new Jedis(RedisServer.host, RedisServer.port);
            jedis.auth(password);
            jedis.shutdown();
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO,"Issue in stopping redis server", e);
        }
        if (isProcessAlive()) {
            RedisServer.redisProcess.destroy();
            if (isProcessAlive()) {
                RedisServer.redisProcess.destroy();
            }
        }
        killServer();
    }
    /**
     * Uses Windows PowerShell to force-stop every process named omp-redis-server.exe whose path
     * starts with server.home/redis/bin, so a server this JVM did not launch is also stopped.
     * Backslashes in the path are doubled before it goes into the pattern.
     */
    public static void killServer()    {
        try {
            String redisPath = new File(System.getProperty("server.home")).getCanonicalPath()+File.separator+"redis"+File.separator+"bin";
            String[] command = {"powershell",
                    "-Command",
                    "Get-CimInstance Win32_Process | Where-Object { $_.Name -eq 'omp-redis-server.exe' -and $_.ExecutablePath -like '"+redisPath.replace("\\","\\\\")+"*' } | ForEach-Object { Stop-Process -Id $_.ProcessId -Force }"
            };
            ProcessBuilder pb = new ProcessBuilder(command);
            Process process = pb.start();
            BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String s;
            // Reads until PowerShell closes its output, so this call blocks until the command
            // finishes.
            while ((s = inStreamReader.readLine()) != null) {
                output.append(s);
            }
            CommonConstants.logger.log(Level.INFO,"Redis StopServer() "+output);

        }
        catch (Exception e) {
            CommonConstants.logger.log(Level.INFO,"Issue while killing redis process", e);
        }
    }
    /**
     * Sends a PING carrying "omp" and counts the server as ready only if the same text comes back.
     * Any failure, including a wrong password or closed port, gives false.
     */
    public static boolean pingServer() {
        try {
            Jedis jedis = new Jedis("127.0.0.1", RedisServer.port);
            jedis.auth(password);
            boolean ready = "omp".equals(jedis.ping("omp"));
            CommonConstants.logger.log(Level.INFO, "Redis ping: {0}", ready);
            jedis.close();
            return ready;
        } catch (NullPointerException ne){
            CommonConstants.logger.log(Level.INFO,"RedisManager.pingServer() :: NullPointerException occurred", ne);
        }
        catch (Exception e) {
            CommonConstants.logger.log(Level.INFO,"RedisManager.pingServer() :: "+e.getMessage());
        }
        return false;
    }

    /**
     * Returns true at once if a server already answers. Otherwise it tries startServer retry+1
     * times with 1 s between failures; 5 gives at most 6 attempts.
     */
    public static boolean checkAndStartServer(int retry) {
        boolean started = false;
        if(pingServer()){
            return true;
        }
        for(;retry >= 0; retry--) {
            started = startServer();
            if (started) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return started;
    }
    /**
     * False on 32-bit builds. Otherwise true unless this is an integrated product whose GENERAL
     * module lacks GEO_LOCATION. Any exception gives false.
     */
    public static boolean allowRedis() {
        boolean allowRedis = false;
        try {
             allowRedis =
                     !ProductHandler.BUILD_ARCHITECTURE.contains("32") && (!ProductHandler.isIntegratedProduct || (LicenseManager.getInstance().moduleVsMenu.containsKey("GENERAL") && LicenseManager.getInstance().moduleVsMenu.get("GENERAL").contains("GEO_LOCATION")));
        }
        catch (Exception e) {
            CommonConstants.logger.log(Level.INFO,"Exception in allowRedis",e);
        }
        return allowRedis;
    }
}
