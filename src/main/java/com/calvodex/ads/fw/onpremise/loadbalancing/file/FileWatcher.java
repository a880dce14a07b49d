/*
 * Keeps configured files under the server home directory in step across cluster nodes.
 * updateDirVsFiles loads watched directories, file names and copy flags from the
 * ADSClusterFilesToWatch table into static maps that the other methods read. startWatchingFiles
 * registers each directory with one shared WatchService and then blocks, sending each created or
 * changed file whose recorded modification time differs: the primary node sends it to the cluster
 * and other nodes send it to the primary. copyFiles pushes files on demand to named nodes, sending
 * unchanged files only to nodes without a stored record for them.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.file;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class FileWatcher 
{

	public static Logger logger = Logger.getLogger("ADSLogger");
	private static WatchService watchService;

	/**
	 * Directory path relative to server home, mapped to the file names to watch there; an empty
	 * set means every file in it.
	 */
	private static Map<java.nio.file.Path, Set<String>> dirVsFiles = new HashMap<java.nio.file.Path, Set<String>>();
	/**
	 * Each registered WatchKey maps back to its file set and directory, since events carry only
	 * the file name.
	 */
	private static Map<WatchKey, Set<String>> watchKeysVsFiles = new HashMap<WatchKey, Set<String>>();
	private static Map<WatchKey, java.nio.file.Path> watchKeysVsDir = new HashMap<WatchKey, java.nio.file.Path>();
	/**
	 * Per directory, the COPY_FILES_ON_CHANGE flag from the table; only directories flagged true
	 * have files copied.
	 */
	private static Map<java.nio.file.Path, Boolean> dirVsCopyOnChange = new HashMap<java.nio.file.Path,Boolean>();
	/**
	 * Resolved once when the class loads; relative directory paths are resolved against it.
	 */
	private static java.nio.file.Path serverDir = Paths.get(System.getProperty("server.home"));
	
	static
	{
	    try
	    {
	        // One WatchService is shared by all directories; if creating it fails, the error is
	        // only logged.
	        watchService = FileSystems.getDefault().newWatchService();
	    }
	    catch(IOException ex)
	    {
	        FileWatcher.logger.log(Level.INFO, "Error creating newWatchService", ex);
	    }
	}
	
	public static void startWatchingFiles()
	{
	    // Configuration must be loaded before registration, since the loop below iterates
	    // dirVsFiles.
	    updateDirVsFiles();
	    for(java.nio.file.Path directory : dirVsFiles.keySet())
	    {
	        java.nio.file.Path path = serverDir.resolve(directory);
	        Set<String> fileNames = dirVsFiles.get(directory);
	        try
	        {
	            // Missing directories are created so that registering them does not fail.
	            if(!path.toFile().exists())
	            {
	                path.toFile().mkdirs();
	            }
	            // Deletions are registered too, but only create and modify events lead to copying.
	            WatchKey watchKey = path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
	            watchKeysVsFiles.put(watchKey, fileNames);
	            watchKeysVsDir.put(watchKey, directory);
	        }
	        catch(IOException ex)
	        {
	            FileWatcher.logger.log(Level.INFO, "", ex);
	        }
	    }
	    
	    try
        {
            // take blocks until a key is signalled, so this call never returns except through an
            // exception and ties up its thread.
            while(true)
            {
                WatchKey watchKey = watchService.take();
                List<WatchEvent<?>> watchEvents = watchKey.pollEvents();
                for(WatchEvent event : watchEvents)
                {
                	if(event.kind().equals(StandardWatchEventKinds.ENTRY_CREATE) || event.kind().equals(StandardWatchEventKinds.ENTRY_MODIFY) )
                    {
                        java.nio.file.Path fileName = (java.nio.file.Path) event.context();
                        Set<String> fileNames = watchKeysVsFiles.get(watchKey);
                        java.nio.file.Path directory = watchKeysVsDir.get(watchKey);
                        // Example: with FILE_NAMES a.xml,b.xml only those two names pass; a row
                        // with no names gives an empty set, and every file passes.
                        if(fileNames.isEmpty() || fileNames.contains(fileName.toString()))
                        {
                            // The primary records the new time before sending, so a later event
                            // with the same timestamp makes isModified false and the file is not
                            // sent again.
                            if(ClusterUtil.isPrimaryNode() && dirVsCopyOnChange.get(directory) && isModified(directory.resolve(fileName)) )
                            {
                               Long lastModified = serverDir.resolve(directory).resolve(fileName).toFile().lastModified();
                                ClusterUtil.setFileLastModifiedTime(directory.resolve(fileName).toString(), lastModified);
                                copyFilesToCluster(directory, fileName);
                            }
                            else if(!ClusterUtil.isPrimaryNode() && dirVsCopyOnChange.get(directory) && isModified(directory.resolve(fileName)))
                            {
                                // A non-primary node forwards the file to the primary without
                                // recording its time first.
                                copyFilesToCluster(directory, fileName);
                            }
                        }
                    }
                    else  if(event.kind().equals(StandardWatchEventKinds.ENTRY_DELETE))
                    {
                       
                    }
                    else if(event.kind().equals(StandardWatchEventKinds.OVERFLOW) )
                    {
                        
                    }
                }
                // The key must be reset to receive further events; false means the directory can
                // no longer be watched, so its entries are dropped.
                boolean isKeyReset = watchKey.reset();
                if(!isKeyReset)
                {
                    watchKeysVsDir.remove(watchKey);
                    watchKeysVsFiles.remove(watchKey);
                }
            }
        }
        catch(Exception ex)
        {
            FileWatcher.logger.log(Level.INFO, "Exception in watching files", ex);
        }
	}
	
	/**
	 * Sends one file's bytes and modification time in an UPDATE_FILES message, both keyed by the
	 * separator-prefixed relative path, for example /conf/a.xml.
	 */
	private static void copyFilesToCluster(java.nio.file.Path directory,  java.nio.file.Path fileName)
	{
	    byte[] bytes =null;
	    File file = serverDir.resolve(directory).resolve(fileName).toFile();
	    // Empty files and anything that is not a regular file are not sent.
	    if(file.isFile() && file.length()!=0)
	    {
	    	// The size cap is the FILE_WATCHER_MAX_FILE_SIZE parameter, defaulting to 1024*1024*40
	    	// = 41943040 bytes; larger files are skipped without a log entry.
	    	if(file!=null && file.length() <= ClusterUtil.getClusterParam("FILE_WATCHER_MAX_FILE_SIZE", 1024l * 1024l * 40l))
	    	{
		    	try (FileInputStream fis = new FileInputStream(file))
		        {
		            bytes = new byte[fis.available()];
		            fis.read(bytes);
		            HashMap<String, byte[]> files = new HashMap<String,byte[]>();
	                HashMap<String, Long> lastUpdated = new HashMap<String, Long>();
	                files.put(File.separator + directory.resolve(fileName).toString(), bytes);
	                lastUpdated.put(File.separator + directory.resolve(fileName).toString(), file.lastModified());
	                HashMap<String, Object> data = new HashMap<String, Object>();
	                data.put("OPERATION", "UPDATE_FILES");
	                data.put("FILES", files);
	                data.put("LAST_MODIFIED", lastUpdated);
	                if(ClusterUtil.isPrimaryNode())
	                {
	                    // The primary passes a null target list, and for each response without an
	                    // exception it replaces the sender's file-to-node record.
	                    RspList<Object> rsps = ClusterManager.getInstance().sendMessage(data, (List) null, -1L);
	                    for(Rsp rsp : rsps.values())
	                    {
	                        if(!rsp.hasException())
	                        {
	                            String nodeName = ClusterManager.getInstance().getName(rsp.getSender());
	                            ClusterUtil.removeFileVsNode((directory.resolve(fileName).toString()), nodeName);
	                            ClusterUtil.addFileVsNode(directory.resolve(fileName).toString(), nodeName);
	                        }
	                    }
	                }
	                else
	                {
	                    // Other nodes look up the primary's address by its NODE_NAME and send only
	                    // to it.
	                    Address address = ClusterManager.getInstance().getAddress((String) ClusterUtil.getPrimaryNodeDetails().get("NODE_NAME"));
	                    ClusterManager.getInstance().sendMessage(data, address, -1L);
	                }
		        }
		    	catch(Exception e)
		    	{
		    		// Read or send failures are logged without the exception itself.
		    		FileWatcher.logger.log(Level.INFO, "Error in copyFilesToCluster -- Manual copying might be done in this case");
		    	}
	    	}	
	    }
	}

	private static void updateDirVsFiles()
	{
	    try
	    {
	        // Reads every row of ADSClusterFilesToWatch, since the criteria is null.
	        DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterFilesToWatch", (Criteria)null);
	        if(!dataObject.isEmpty())
	        {
	            Iterator<Row> rows = dataObject.getRows("ADSClusterFilesToWatch");
	            while(rows.hasNext())
	            {
	                Row row = rows.next();
	                String dir = (String) row.get("DIRECTORY");
	                String files = (String) row.get("FILE_NAMES");
	                Set<String> fileSet = new HashSet<String>();
	                if(files != null){
	                    // Names are split on commas without trimming, so a.xml, b.xml keeps the
	                    // leading space in " b.xml".
	                    String[] fileArr = files.split(",");
	                    for(int i=0;i<fileArr.length;i++)
	                    {
	                        fileSet.add(fileArr[i]);
	                    }
	                }
	                // Entries are added or overwritten and never cleared, so a later row for the
	                // same directory replaces an earlier one.
	                dirVsFiles.put(Paths.get(dir), fileSet);
	                dirVsCopyOnChange.put(Paths.get(dir), (Boolean) row.get("COPY_FILES_ON_CHANGE"));
	            }
	        }
	       
	    }
	    catch(Exception e)
	    {
	       e.printStackTrace();
	    }
	}

	
	
	
	/**
	 * check whether file is modified or not
	 * 
	 * @param pathRelativeToServerDir path of the file relative to the server directory
	 * @return true if modified else false
	 */
	public static boolean isModified(java.nio.file.Path pathRelativeToServerDir)
	{
		if (pathRelativeToServerDir == null)
		{
			throw new IllegalArgumentException("Path cannot be null");
		}

		// Resolves against server.home on each call; a missing file gives 0 from lastModified.
		java.nio.file.Path path = Paths.get(System.getProperty("server.home")).resolve(pathRelativeToServerDir);
		Long lastModified = path.toFile().lastModified();

		// Objects.equals treats an unrecorded null value as different, so a file with no stored
		// time always counts as modified.
		return !Objects.equals(lastModified, ClusterUtil.getFileLastModified(pathRelativeToServerDir.toString()));
	}
	

	/**
	 * Copy designated files to other nodes
	 * 
	 * @param addresses names of the target nodes
	 */
	public static void copyFiles(List<String> addresses)
	{
		try
		{
			// Loads the configuration lazily when startWatchingFiles has not already filled it.
			if(dirVsFiles == null || dirVsFiles.isEmpty()){
				updateDirVsFiles();
			}
			Set<java.nio.file.Path> dirs = dirVsFiles.keySet();
			Iterator<java.nio.file.Path> iter = dirs.iterator();
			while(iter.hasNext()){
				java.nio.file.Path path = iter.next();
				// Only directories flagged for copying are sent.
				if(dirVsCopyOnChange.get(path)){
					Set<String> fileNames = dirVsFiles.get(path);
					FileWatcher.copyFiles(serverDir.resolve(path).toFile(), addresses, fileNames);
				}
			}
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
	}

	/**
	 * Copied designated files from directory to nodes
	 * 
	 * @param dir the directory
	 * @param nodeNames list of the node names
	 * @param fileNames names of the files to copy, all files if empty
	 */
	private static void copyFiles(File dir, List<String> nodeNames, Set<String> fileNames)
	{
		FileInputStream fis = null;
		try
		{
			byte[] bytes = null;
			File[] files = dir.listFiles();
			if(files !=null && files.length>0){
				for(int i=0; i<files.length; i++){
					if(files[i].isFile() && (fileNames.isEmpty() || fileNames.contains(files[i].getName()))){
						
						// Example: with server.home /opt/s, the file /opt/s/conf/a.xml gives
						// conf/a.xml, the key used for recorded times and node records.
						String path = files[i].getPath().replace(System.getProperty("server.home")+File.separator, "");
						boolean isModified = isModified(Paths.get(path));
						// A changed file goes to every given node; an unchanged one goes only to
						// nodes that lack a record for this path.
						List<String> nodes = isModified ? nodeNames : getNonUpdatedNodes(nodeNames, path);
						
						// For changed files the new time and each target's node record are stored
						// before sending, so the send result does not affect them.
						if(isModified){
							ClusterUtil.setFileLastModifiedTime(path, files[i].lastModified());
							for(int j=0; nodes != null && j<nodes.size() ;j++)
                            {
                                ClusterUtil.removeFileVsNode(path, nodes.get(j));
                                ClusterUtil.addFileVsNode(path, nodes.get(j));
                            }
						}
						if(nodes.size() > 0)
                        {
                            fis = new FileInputStream(files[i]);
                            bytes = new byte[fis.available()];
                            fis.read(bytes);
                            fis.close();
                            
                            HashMap<String, byte[]> file = new HashMap<String,byte[]>();
                            HashMap<String, Long> lastUpdated = new HashMap<String, Long>();
                            // Only server.home is stripped here, so the FILES key keeps its
                            // leading separator and matches the LAST_MODIFIED key built from
                            // File.separator plus path.
                            file.put(files[i].getPath().replace(System.getProperty("server.home"), ""), bytes);
                            lastUpdated.put(File.separator+path, files[i].lastModified());
                            
                            HashMap<String, Object> data = ClusterUtil.constructData("UPDATE_FILES");
                            
                            data.put("FILES", file);
                            data.put("LAST_MODIFIED", lastUpdated);
                            
                            // Each file is sent in its own message to the chosen nodes.
                            ClusterManager.getInstance().sendMessage(data, nodes);
                        }
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		finally
        {
            // Closes the stream that is still open if reading failed before the close above.
            CommonUtil.closeSilently(fis);
        }
	}
	/**
	 * Get the list of nodes which do not have the current version of the file
	 * 
	 * @param nodeNames list of node names
	 * @param filePath file path
	 * @return list of nodes which do not have the current version of the file
	 */
	private static List<String> getNonUpdatedNodes(List<String> nodeNames,String filePath)
	{
		List<String> nodes = new ArrayList<String>();
		try
		{
			List<String> tables = new ArrayList<String>();
			tables.add("ADSClusterFileHistory");
			tables.add("ADSClusterFileVsNode");
			// Joins the file history and file-to-node tables, restricted to the given nodes' IDs
			// and to this exact file path.
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterFileVsNode","NODE_ID"),ClusterUtil.getNodeIds(nodeNames).toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSClusterFileHistory","FILE_PATH"),filePath, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
			Iterator<Row> rowIterator = dataObject.getRows("ADSClusterFileVsNode");
			// No matching rows means no node has this file recorded, so the caller's own list is
			// returned.
			if(dataObject.isEmpty()){
				return nodeNames;
			}else{
				// Otherwise a copy is made and every node with a row is removed; for example,
				// nodes n1, n2, n3 with a row for n1 give n2, n3.
				nodes.addAll(nodeNames);
				while(rowIterator.hasNext()){
					Row r = rowIterator.next();
					String nodeName = ClusterUtil.getNodename((Long)r.get("NODE_ID"));
					if(nodes.contains(nodeName)){
						nodes.remove(nodeName);
					}
				}
			}
		}
		catch(Exception e)
		{
			// On failure the list built so far is returned, which is empty if the query itself
			// failed, so an unchanged file is then sent to no node.
			logger.log(Level.INFO,""+e.getMessage());
		}
		
		return nodes;
	}

}
