/*
 * Reads and writes the Elasticsearch YAML config and the properties file, and keeps each as a
 * static cached map for lookups. Every file read and write takes the class monitor plus an
 * exclusive lock on a sibling '.lock' file, which excludes other threads and any other process
 * that uses the same lock file. Each write goes to a temp file in the same folder, which is
 * fsynced; the old file is then copied to '.old', the temp file is atomically moved over it, and
 * the folder is fsynced. Both caches are filled when the class loads and replaced on each save or
 * reload, and the typed getters convert cached values on demand.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class ESFileUtils
{
    /**
     * Sample path hints written after the timestamp header on every save; YAML loading drops
     * comments, so each write regenerates them rather than keeping earlier ones.
     */
    private static final String YML_COMMENTS = "# ---- sample paths for index location ---\n"
            + "# for windows os,\n"
            + "# path.data : [\"D:\\\\NewIndexStorage\\\\data\"]\n"
            + "# for linux os,\n"
            + "# path.data : [\"/NewIndexStorage/data\"]\n"
            + "# path.data : [\"//remote machine name/shared folder/data\"] //for shared locations\n"
            + "# NOTE:\n"
            + "# parent path should be a valid folder, since adjacent folders will be used for archives and others\n\n";

    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    /**
     * Filled at class load; a missing or unreadable file is logged and leaves an empty Properties
     * rather than failing class initialisation.
     */
    private static Properties esProperties = loadProperties(ESUtils.getESPropertiesFilePath());
    /**
     * Also filled at class load; any read or parse error yields an empty map.
     */
    private static Map<String, ?> esYmlMap = getYMLMapFromFile(ESUtils.getESFolderPath() + File.separator + "config" + File.separator + "elasticsearch.yml");


    //Writing Properties to YML file.
    public static void writeESConfigToYMLFile(ESConfiguration esConfig, String ymlFileLocation) throws IOException
    {
        // paramsMap entries overwrite matching keys in the existing file, and keysToRemove entries
        // are deleted after that merge, while every other key already in the file is kept.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        Set<String> keysToRemove = new HashSet<String>();

        paramsMap.put("cluster.name", esConfig.getClusterName());
        paramsMap.put("node.name", esConfig.getNodeName());

        paramsMap.put("transport.tcp.port", esConfig.getTcpport());
        paramsMap.put("http.port", esConfig.getHttpPort());

        paramsMap.put("network.bind_host", "0.0.0.0");
        paramsMap.put("network.publish_host", esConfig.getHostIP());

        paramsMap.put("http.enabled", ESSecurityHandler.isHttpEnabled());

        //Writing SearchGuard Settings
        if (ESSecurityHandler.isSecurityEnabled())
        {
            paramsMap.put("searchguard.disabled", false);

            // The DN values are wrapped in one-element arrays so they are dumped as YAML lists.
            paramsMap.put("searchguard.nodes_dn", new String[]{esConfig.getNodeDN()});
            paramsMap.put("searchguard.authcz.admin_dn", new String[]{esConfig.getHostDN()});
            paramsMap.put("searchguard.ssl.http.pemtrustedcas_filepath", "certificates/root_ca.pem");
            paramsMap.put("searchguard.ssl.transport.pemcert_filepath", "certificates/localnode.pem");
            paramsMap.put("searchguard.ssl.transport.pemkey_filepath", "certificates/localnode.key");
            paramsMap.put("searchguard.ssl.transport.pemtrustedcas_filepath", "certificates/root_ca.pem");
            paramsMap.put("searchguard.ssl.transport.enforce_hostname_verification", "false");
            paramsMap.put("searchguard.ssl.transport.resolve_hostname", "false");
            paramsMap.put("searchguard.ssl.http.enabled", ESSecurityHandler.isHttpEnabled());
            paramsMap.put("searchguard.ssl.http.pemcert_filepath", "certificates/localnode.pem");
            paramsMap.put("searchguard.ssl.http.pemkey_filepath", "certificates/localnode.key");

        }
        else
        {
            // With security off, every searchguard SSL and DN key is removed, so settings from an
            // earlier secured setup do not stay in the file.
            paramsMap.put("searchguard.disabled", true);

            keysToRemove.add("searchguard.nodes_dn");
            keysToRemove.add("searchguard.authcz.admin_dn");
            keysToRemove.add("searchguard.ssl.http.pemtrustedcas_filepath");
            keysToRemove.add("searchguard.ssl.transport.pemcert_filepath");
            keysToRemove.add("searchguard.ssl.transport.pemkey_filepath");
            keysToRemove.add("searchguard.ssl.transport.pemtrustedcas_filepath");
            keysToRemove.add("searchguard.ssl.transport.enforce_hostname_verification");
            keysToRemove.add("searchguard.ssl.transport.resolve_hostname");
            keysToRemove.add("searchguard.ssl.http.enabled");
            keysToRemove.add("searchguard.ssl.http.pemcert_filepath");
            keysToRemove.add("searchguard.ssl.http.pemkey_filepath");
        }

        // Each attribute becomes a node.attr key, e.g. {"zone":"a"} is written as node.attr.zone:
        // a.
        if (esConfig.getAttributes().length() > 0)
        {
            JSONObject attributes = esConfig.getAttributes();
            Iterator<?> itr = attributes.keys();
            while (itr.hasNext())
            {
                String key = (String) itr.next();
                paramsMap.put("node.attr." + key, attributes.get(key));
            }
        }

        // An absent or empty host list removes the key, so an old list is not left behind.
        if (esConfig.getUnicastHosts() != null && !esConfig.getUnicastHosts().isEmpty())
        {
            paramsMap.put("discovery.zen.ping.unicast.hosts", esConfig.getUnicastHosts());
        }
        else
        {
            keysToRemove.add("discovery.zen.ping.unicast.hosts");
        }
        saveAndReloadESYmlMap(ymlFileLocation, paramsMap, keysToRemove);

    }


    /**
     * Merges updates into the YAML file at filePath under the class monitor and the file lock,
     * refreshes esYmlMap, and replaces the file through a temp file so a crash leaves either the
     * old or the new content. The temp file is created in the target's own folder, so the final
     * move stays on one file system.
     */
    private static synchronized void saveAndReloadESYmlMap(String filePath, Map<String, Object> keyValuesToUpdate, Set<String> keysToRemove) throws IOException
    {
        Path ymlFilePath = Paths.get(filePath);
        String ymlFileName = ymlFilePath.getFileName().toString();
        Path parentPath = ymlFilePath.getParent();
        Path tempFilePath = Files.createTempFile(parentPath, ymlFileName + "-", ".tmp");
        File lockFile = new File(filePath + ".lock");

        DumperOptions dumperOptions = new DumperOptions();

        Yaml yml = new Yaml(dumperOptions);

        boolean tmpFileRenamed = false;

        try (RandomAccessFile lock = new RandomAccessFile(lockFile, "rw"))
        {
            // Blocks until the exclusive lock is granted; the lock is released when the
            // RandomAccessFile closes.
            lock.getChannel().lock();
            try (InputStream is = Files.newInputStream(ymlFilePath))
            {
                // An empty file loads as null and is treated as an empty map.
                Map<String, Object> internalMap = (Map<String, Object>) yml.load(is);
                if (internalMap == null)
                {
                    internalMap = new HashMap<String, Object>();
                }

                if (keyValuesToUpdate != null)
                {
                    internalMap.putAll(keyValuesToUpdate);
                }
                if (keysToRemove != null)
                {
                    internalMap.keySet().removeAll(keysToRemove);
                }

                // The cache is swapped here, ahead of the write and move below.
                esYmlMap = internalMap;

                String updateAt = "# YML file updated\n# " + new Date() + " --\n\n";
                String output = updateAt + YML_COMMENTS + yml.dump(internalMap);

                Files.write(tempFilePath, output.getBytes(StandardCharsets.UTF_8));
            }
            // The temp file's bytes are forced to disk before it replaces the live file.
            fsync(tempFilePath, false);
            // The backup and replace happen only when the canonical path lies under the ES folder.
            if (ymlFilePath.toFile().getCanonicalPath().startsWith(new File(ESUtils.getESFolderPath()).getCanonicalPath()))
            {
                // One backup generation is kept; each save overwrites the '.old' copy.
                Files.copy(ymlFilePath, ymlFilePath.resolveSibling(ymlFileName + ".old"), StandardCopyOption.REPLACE_EXISTING);
                // ATOMIC_MOVE means readers see the old or the new file, never a partial one;
                // where the file system cannot do such a move, Files.move throws.
                Files.move(tempFilePath, ymlFilePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            // Forcing the folder makes the rename itself durable.
            fsync(parentPath, true);
            tmpFileRenamed = true;
        }
        finally
        {
            // Deleting the lock file goes through deleteFile, which only removes paths under the
            // ES folder.
            deleteFile(lockFile);
            if (!tmpFileRenamed)
            {
                deleteFile(tempFilePath.toFile());
            }
        }

    }


    /**
     * Loads a YAML file as a map under the same locks the writers use; a missing file or parse
     * error is logged and gives an empty map.
     */
    public static synchronized Map<String, Object> getYMLMapFromFile(String filePath)
    {
        File lockFile = new File(filePath + ".lock");
        Yaml yml = new Yaml();
        try (RandomAccessFile lock = new RandomAccessFile(lockFile, "rw"))
        {
            lock.getChannel().lock();
            try (InputStream is = new FileInputStream(filePath))
            {
                // loadAs gives null for an empty document, which is returned as an empty map.
                Map<String, Object> loaded = (Map<String, Object>) yml.loadAs(is, Map.class);
                return loaded != null ? loaded : new HashMap<String, Object>();
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Encountered exception while loading yaml from file ::" + filePath, e);
        }
        finally
        {
            deleteFile(lockFile);
        }
        return new HashMap<>();

    }


    /**
     * Forces a file or folder to disk. Windows cannot open folders as channels, so there a folder
     * is only checked for existence, and a missing one raises NoSuchFileException. Files are
     * opened for writing and folders for reading; force(true) flushes content and metadata, and an
     * IOException on a folder is logged and ignored while one on a file is rethrown.
     */
    public static void fsync(Path file, boolean isDir) throws IOException
    {
        if (isDir && ESUtils.getIsWindows())
        {
            if (Files.exists(file))
            {
                return;
            }
            throw new NoSuchFileException(file.toString());
        }
        try (FileChannel channel = FileChannel.open(file, isDir ? StandardOpenOption.READ : StandardOpenOption.WRITE))
        {
            channel.force(true);
        }
        catch (IOException ex)
        {
            if (isDir)
            {
                LOGGER.log(Level.SEVERE, "On linux fsync-ing a directory should not throw IOException; still got: ", ex);
                return;
            }
            throw ex;
        }
    }


    /**
     * Loads a properties file under the class monitor and file lock; on any IOException, including
     * a missing file, the error is logged and the Properties loaded so far is returned.
     */
    public static synchronized Properties loadProperties(String filePath)
    {
        File lockFile = new File(filePath + ".lock");
        Properties properties = new Properties();
        try (RandomAccessFile lock = new RandomAccessFile(lockFile, "rw"))
        {
            lock.getChannel().lock();
            try (FileInputStream in = new FileInputStream(filePath))
            {
                properties.load(in);
            }
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Encountered exception while loading properties from file ::" + filePath, e);
        }
        finally
        {
            deleteFile(lockFile);
        }
        return properties;
    }


    /**
     * Sets one key in the properties file using the same temp-file, '.old' backup, atomic move and
     * fsync steps as the YAML save, without the ES-folder check before the move. The stored file
     * gets a fresh timestamp comment and keys in Properties iteration order, so earlier comments
     * and key order are not kept.
     */
    public static synchronized void saveAndReloadESProperties(String filePath, String key, String value) throws IOException
    {
        Path propFilePath = Paths.get(filePath);
        String propFileName = propFilePath.getFileName().toString();
        Path parentPath = propFilePath.getParent();
        Path tempFilePath = Files.createTempFile(parentPath, propFileName + "-", ".tmp");
        File lockFile = new File(filePath + ".lock");
        Properties prop = new Properties();
        boolean tmpFileUpdated = false;

        try (RandomAccessFile lock = new RandomAccessFile(lockFile, "rw"))
        {
            lock.getChannel().lock();
            try (InputStream is = Files.newInputStream(propFilePath); OutputStream os = Files.newOutputStream(tempFilePath))
            {
                prop.load(is);
                prop.setProperty(key, value);
                prop.store(os, "updated at " + new Date());
            }
            fsync(tempFilePath, false);

            Files.copy(propFilePath, propFilePath.resolveSibling(propFileName + ".old"), StandardCopyOption.REPLACE_EXISTING);

            Files.move(tempFilePath, propFilePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            fsync(parentPath, true);
            tmpFileUpdated = true;
        }
        finally
        {
            deleteFile(lockFile);
            if (!tmpFileUpdated)
            {
                deleteFile(tempFilePath.toFile());
            }
        }
        // The reload runs after the file lock is released and reads from
        // ESUtils.getESPropertiesFilePath(), not from filePath.
        reloadESProperties();
    }


    public static void updateESProperty(String key, String value) throws IOException
    {
        String daePropFilePath = ESUtils.esFolderPath + File.separator + "config" + File.separator + "dae.properties";
        saveAndReloadESProperties(daePropFilePath, key, value);
    }


    public static String getESProperty(String key)
    {
        return esProperties.getProperty(key);
    }


    public static <Any> Any getESProperty(String key, Class<Any> type)
    {
        return getESProperty(key, type, null);
    }


    /**
     * Converts the cached string: e.g. "8" with Integer.class gives 8, and a non-numeric value
     * throws NumberFormatException. Boolean gives true only for "true" in any case, and other
     * types get the raw String through an unchecked cast. A missing key returns defaultValue
     * without conversion.
     */
    public static <Any> Any getESProperty(String key, Class<Any> type, Any defaultValue)
    {
        String value = getESProperty(key);
        if (value == null)
        {
            return defaultValue;
        }
        if (Integer.class == type)
        {
            return (Any) Integer.valueOf(value);
        }
        if (Long.class == type)
        {
            return (Any) Long.valueOf(value);
        }
        if (Boolean.class == type)
        {
            return (Any) Boolean.valueOf(value);
        }
        return (Any) value;
    }


    public static Object getESYmlValue(String key)
    {
        return esYmlMap.get(key);
    }


    /**
     * Only Integer is converted, via toString, so both a YAML number and quoted digits work; any
     * other type gets the loaded object as is.
     */
    public static <Any> Any getESYmlValue(String key, Class<Any> type, Any defaultValue)
    {
        Object value = getESYmlValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        if (Integer.class == type)
        {
            // The YML value may be parsed as a number or kept as a String.
            return (Any) Integer.valueOf(value.toString());
        }
        return (Any) value;

    }


    public static synchronized void reloadESProperties()
    {
        esProperties = loadProperties(ESUtils.getESPropertiesFilePath());
    }


    public static synchronized void reloadESYmlMap()
    {
        esYmlMap = getYMLMapFromFile(ESUtils.getESFolderPath() + File.separator + "config" + File.separator + "elasticsearch.yml");
    }


    /**
     * Returns the cached object itself, which a later reload replaces rather than changes.
     */
    public static Properties getESProperties()
    {
        return esProperties;
    }


    /**
     * Deletes only files whose canonical path starts with the ES folder's canonical path; null or
     * an outside path returns false, and an outside path is also logged.
     */
    public static boolean deleteFile(File file)
    {
        if (file == null)
        {
            return false;
        }
        try
        {
            if (file.getCanonicalPath().startsWith(new File(ESUtils.getESFolderPath()).getCanonicalPath()))
            {
                return file.delete();
            }
            throw new Exception("Trying to deleting file out of ES Folder location");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Failed to delete file ", e);
            return false;
        }
    }

    public static void writeErrToSysLog(String str) {
        try
        {
            // RuntimeMXBean names commonly take the form pid@host, so the part before '@' is used
            // as the process id.
            String javaPID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            // the message is passed as one argument after "--" so it can't be read as logger options
            Process process =Runtime.getRuntime().exec(new String[]{"logger", "-s", "--id="+javaPID, "--", str});
            // The -s option also echoes the message to stderr, and waitFor blocks until the logger
            // command exits.
            process.waitFor();
            process.destroy();
        }
        catch (IOException |InterruptedException e){
            LOGGER.severe("Exception while writing to SysLog : " + e.getMessage());
        }
    }

}
