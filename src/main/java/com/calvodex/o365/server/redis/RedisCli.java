/*
 * Static wrappers around single Redis commands; each borrows a Jedis connection from
 * RedisManager's shared pool and returns it through try-with-resources once the command finishes.
 * getResource is the exception: its caller owns the connection and must close it. changePassword
 * updates the server's requirepass, tries to persist the configuration, stores the new password in
 * RedisManager and rebuilds the pool so that later calls authenticate with it.
 */
package com.calvodex.o365.server.redis;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

public class RedisCli {

   private static final Logger LOGGER=Logger.getLogger("O365Logger");
    public static String get(String key){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            return jedis.get(key);
        }
    }
    /**
     * The returned connection is not closed here; callers must close it to give it back to the
     * pool.
     */
    public static Jedis getResource(){
        return RedisManager.getJedisPool().getResource();
    }
    public static String set(String key,String value){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            return jedis.set(key,value);
        }
    }
    public static boolean setWithResult(String key,String value){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
           // True when the server reply contains "OK".
           return jedis.set(key,value).contains("OK");
        }
    }
    public static void delete(String key){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
             jedis.del(key);
        }
    }
    public static void putToMap(String key,String field,String value){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            jedis.hset(key,field,value);
        }
    }
    public static String getFromMap(String key,String field){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            return jedis.hget(key,field);
        }
    }
    public static Map<String,String> getAllFromMap(String key){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            return jedis.hgetAll(key);
        }
    }
    public static Long deleteFieldFromMap(String key,String fieldName){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            return jedis.hdel(key, fieldName);
        }
    }
    public static Long getMapLength(String key){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            return jedis.hlen(key);
        }
    }
    public static Boolean fieldExistsInMap(String key,String field){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            return jedis.hexists(key,field);
        }
    }
    public static Boolean keyExists(String key){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            return jedis.exists(key);
        }
    }
    /**
     * Returns members from score max down to min, skipping offset and returning at most count.
     */
    public static List<String> zrevrangeListByScore(String key, long max, int min, int offset, int count){
        try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
            return jedis.zrevrangeByScore(key, max, min, offset, count);
        }
    }
    public static void changePassword(String newPassword){
        try {

            try (Jedis jedis = RedisManager.getJedisPool().getResource()) {
                // Runs on a connection opened with the old password, so the change takes effect
                // before the pool is rebuilt.
                jedis.configSet("requirepass", newPassword);
                try {
                    // A failed rewrite is only logged, so the new password is active but not
                    // persisted to the config file across a restart.
                    jedis.configRewrite();
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception while rewriting Redis config :" + e.getMessage());
                }
                RedisManager.setPassword(newPassword);
                // Recreate the pool so new connections use the new password
                RedisManager.setJedisPool(null);
                // Borrows a connection from the rebuilt pool and authenticates with the stored
                // password to confirm it works; any failure is caught by the outer handler and
                // only logged, so callers cannot detect it.
                try (Jedis tJedis = RedisManager.getJedisPool().getResource()) {
                    String password = RedisManager.password;
                    tJedis.auth(password);
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Exception while changing Redis password :" + e.getMessage());
        }
    }
}
