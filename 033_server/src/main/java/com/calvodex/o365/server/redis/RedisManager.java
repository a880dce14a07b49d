/*
 * Runs a local Redis server and hands out a shared Jedis connection pool. getJedisPool creates the
 * pool lazily under double-checked locking, first making sure the server answers a ping and
 * starting it through checkAndStartServer if it does not. The password loaded by setPassword is
 * used by ping, shutdown and the pool, so it has to be set before those calls. stopServer asks for
 * a graceful shutdown, then destroys the process handle, then terminates matching processes
 * through WMIC. allowRedis decides from build architecture and licensing whether Redis is enabled.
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
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisManager {

	/**
	 * Stays null when the server cannot be reached, so callers of getJedisPool may receive null
	 * and a later call tries again.
	 */
	static JedisPool jedisPool = null;
	static Object sync = new Object();
	static boolean isRunning=false;
	static String password = null;

	private static JedisPoolConfig getPoolConfig(Properties props) {
		JedisPoolConfig poolConfig = new JedisPoolConfig();
		// At most 50 connections, 25 idle and at least 5 kept. Connections are validated on
		// borrow, on return and while idle, the evictor runs every 60 s, checks 3 idle connections
		// and evicts those idle for 60 s, and borrowing blocks once all 50 are in use.
		poolConfig.setMaxTotal(50);
		poolConfig.setMaxIdle(25);
		poolConfig.setMinIdle(5);
		poolConfig.setTestOnBorrow(true);
		poolConfig.setTestOnReturn(true);
		poolConfig.setTestWhileIdle(true);
		poolConfig.setMinEvictableIdleTimeMillis(Duration.ofSeconds(60).toMillis());
		poolConfig.setTimeBetweenEvictionRunsMillis(Duration.ofSeconds(60).toMillis());
		poolConfig.setNumTestsPerEvictionRun(3);
		poolConfig.setBlockWhenExhausted(true);
		return poolConfig;
	}

	protected static JedisPool getJedisPool() {
		if(jedisPool == null) {
			synchronized (sync) {
				if(jedisPool == null) {
					// A retry value of 5 allows up to six start attempts.
					boolean started = RedisManager.checkAndStartServer(5);
					CommonConstants.logger.log(Level.INFO, "redis server started:{0}",started);
					if(started || pingServer()) {
						// Uses 2000 ms connection and socket timeouts and database 0; the port
						// comes from RedisServer.getCurrentPort.
						jedisPool = new JedisPool(getPoolConfig(null), "127.0.0.1", RedisServer.getCurrentPort(), 2000, 2000,password, 0, null);
					}
				}	
			}
		}	
		
		return jedisPool;
	}
		
	public static void setPassword() {
		Properties props = getServerProps();
		password = props.getProperty("requirepass");
		// the shipped default password is replaced by a generated one
		if(password.equalsIgnoreCase("Stonebraker")) {
			String newPassword = PersistenceUtil.generateRandomPassword();
			RedisCli.changePassword(newPassword);
		}
		else
		{
			// Surrounding quotes from the config file are removed, so "\"abc\"" becomes abc.
			password = password.replace("\"", "");
		}
	}
	
	public static void setPassword(String newPassword) {
		password = newPassword;
	}
	
	public static void setJedisPool(JedisPool newJedisPool) {
		jedisPool = newJedisPool;
	}


	public static Properties getServerProps() {
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try {
			Properties props = new Properties();
			// Reads server.home/redis/conf/redis.conf; any failure is logged and the method
			// returns null.
			fileReader = new FileReader(new File(System.getProperty("server.home") + File.separator + "redis" + File.separator + "conf" + File.separator +"redis.conf"));
			bufferedReader = new BufferedReader(fileReader);
			String readLine = null;
			while( (readLine=bufferedReader.readLine())!=null) {
					// Each config line is split on single spaces and only the first two tokens are
					// kept; a line without a space is skipped.
					String[] p = readLine.split(" ");
					if (p.length > 1) {
						props.put(p[0], p[1]);
					}
			}
			fileReader.close();
			bufferedReader.close();
			return props;
		} 
		catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "", e);
		}
		return null;

	}

	public synchronized static boolean startServer() {
		try {
			Logger logger = Logger.getLogger("O365Logger");
			logger.log(Level.INFO, "Going to start Redis Server");
			// A live process handle counts as running without a ping.
			if(isProcessAlive())
			{
				return true;
			}
			logger.log(Level.INFO, "Redis Server Process not alive.");
			RedisServer redisServer = new RedisServer();
			redisServer.start();
			try {
				// A fixed five-second pause gives the new process time to open its port before it
				// is pinged.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				CommonConstants.logger.log(Level.INFO, "", e);
			}
			// Readiness allows 600000 ms and 5 retries.
			Boolean isReady = isServerReady(600000l, 5);
			logger.log(Level.INFO, "Redis Server Started.:{0}",isReady);
			return isReady;	
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "", e);
			return false;
		}
	}

	static Integer getAvailablePort(int port, int range)
	{
		// Scans from port to port+range inclusive, so 6379 with 10 tries 6379 to 6389 and returns
		// null if every port is busy.
		return getAvailablePort(port, range, port + range);
	}

	private static Integer getAvailablePort(int port, int range, int max) {
		try {
			if (port > max) {
				return null;
			}
			// Opening and closing a server socket tests that the port is free; a failure moves on
			// to the next port.
			ServerSocket s = new ServerSocket(port);
			s.setReuseAddress(true);
			s.close();
			return port;
		} catch (Exception e) {
			port = port + 1;
			return getAvailablePort(port, range, max);
		}
	}

	public static Boolean isServerReady(Long waitTime, Integer retry)  {
		try {
			// Missing arguments default to 1200000 ms and 5 retries, and hitting either limit
			// returns null instead of throwing.
			return isServerReady(waitTime!=null?waitTime:1200000l, retry!=null?retry:5, System.currentTimeMillis());
		} catch (IllegalStateException| TimeoutException | InterruptedException e) {
			CommonConstants.logger.log(Level.INFO, "", e);
			return null;
		}

	}

	private static boolean isServerReady(long waitTime, int retry, long startTime) throws InterruptedException,
	TimeoutException {
		// Pings run back to back with no delay, so retry 5 allows up to six pings before the retry
		// limit throws.
		if (pingServer()) {
			return true;
		}
		if (startTime + waitTime < System.currentTimeMillis()) {
			throw new TimeoutException("Max wait time reached");
		}
		if (retry == 0) {
			throw new IllegalStateException("Max retry count reached..");
		}
		return isServerReady(waitTime, retry - 1, startTime);
	}

	public static boolean isProcessAlive() {
		// A null handle, meaning no process was started through RedisServer, counts as not alive.
		if(RedisServer.redisProcess!=null) {
			try {
				// exitValue() throws while the process is still running
				RedisServer.redisProcess.exitValue(); 
				return false;
			}catch(IllegalThreadStateException e) {
				return true;
			}
		}
		return false;
	}

	public static void stopServer() {

		try {
			// Sends SHUTDOWN over an authenticated connection to RedisServer.host and port;
			// failures are logged and the process cleanup below still runs.
			Jedis jedis = new Jedis(RedisServer.host, RedisServer.port);
			jedis.auth(password);
			jedis.shutdown();

		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO,"Issue in stopping redis server", e);
		}
		if(isProcessAlive()) {

			// destroy is called at most twice, and killServer always runs afterwards.
			RedisServer.redisProcess.destroy();
			if(isProcessAlive()) {
				RedisServer.redisProcess.destroy();
			}
		}
		killServer();
	}


	public static void killServer() {

		try{
			String redisPath  = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator +  "redis" + File.separator + "bin";
			// WMIC terminates the Redis executable only when its path starts with this install's
			// redis/bin folder; backslashes are doubled for the LIKE pattern, so C:\a becomes
			// C:\\a.
			String command[] = new String [] { 
					"WMIC",
					"/LOCALE:MS_409",
					"PROCESS",
					"where","(NAME='omp-redis-server.exe'"+" AND "+"ExecutablePath LIKE '"+redisPath.replaceAll("\\\\","\\\\\\\\")+"%')",
					"call",
					"terminate"};

			ProcessBuilder pb=new ProcessBuilder(command);
			Process p= pb.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s;
			StringBuilder output = new StringBuilder();
			// Reading to end of stream waits until WMIC closes its output.
			while ((s=in.readLine())!= null)
			{
				output.append(s);
			}
			CommonConstants.logger.log(Level.INFO,"Redis StopServer() "+output);
		}
		catch(Exception e) {
			CommonConstants.logger.log(Level.INFO,"Issue while killing redis process",e);
		}
	}
	
	public static boolean pingServer() {
		boolean ready = false;
		Jedis jedis = null;
		try {
			jedis = new Jedis("127.0.0.1",RedisServer.port);
			jedis.auth(password);
	        // The server is ready only when it echoes the same "omp" text back.
	        ready = "omp".equals(jedis.ping("omp"));
	        CommonConstants.logger.log(Level.INFO, "Redis ping: {0}", ready);
	        jedis.close();
		} 
		 catch (NullPointerException ne) {
		    	CommonConstants.logger.log(Level.INFO, "RedisManager.pingServer() :: NullPointerException occurred", ne);
		 }
		 catch(Exception e) {
	        	CommonConstants.logger.log(Level.INFO, "RedisManager.pingServer() :: "+e.getMessage());
	         }
		return ready;
	}
	
	public static boolean checkAndStartServer(int retry){
        boolean started = false;
        if(RedisManager.pingServer()){
            started = true;
        }
        else
        {
	        // The loop runs retry+1 times with a one-second pause after each failed start.
	        while(retry >= 0){
	        	started = RedisManager.startServer();
	            if(started)
	            {
	            	break;
	            }
	            else{
	            	try{
		                Thread.sleep(1000);
		            }
	        		catch (InterruptedException e){
	        			 e.printStackTrace();
	        		}
	            }
		        retry--;	
	        }
        }
        return started;
   }
	
	public static boolean allowRedis() {
		boolean allowRedis = false;
		try {
			// Redis is allowed when the architecture string lacks "32" and either the product is
			// not integrated or the GENERAL module includes GEO_LOCATION; any exception leaves it
			// disallowed.
			allowRedis = 
					!ProductHandler.BUILD_ARCHITECTURE.contains("32") 
					&& (!ProductHandler.isIntegratedProduct 
							||  LicenseManager.getInstance().moduleVsMenu.containsKey("GENERAL") 
							&& LicenseManager.getInstance().moduleVsMenu.get("GENERAL").contains("GEO_LOCATION"));
		
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Exception in allowRedis", e);
		}
		return allowRedis;
	}

}
