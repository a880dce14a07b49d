/*
 * Keeps a data repository's blocks in three maps by state: hot blocks that take writes, full cold
 * blocks, and cold-to-hot blocks reopened after deletes. The constructor makes sure the meta table
 * exists, loads the stored block rows into the maps, sets the hot set to hotBlockCount and fills a
 * bounded queue with it, and then may schedule periodic commits of the hot indexes. Writers take a
 * hot block from the queue, add data under the block's index_lock and return that block, or a
 * fresh one if it filled up, so the queue acts as a pool of hot blocks. Deletes walk all three
 * maps, and createHotBlock reuses cold-to-hot blocks before making new ones. A volatile stop flag
 * and doClose handle shutdown.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.adap.dataengine.xnode.database.DBManager;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class GenericDR extends DataRepository
{
	/**
	 * Hot blocks keyed by block name; the committer and getBlocksInRange read this map, and
	 * getBlocksInRange includes every entry whatever its range.
	 */
	private HashMap<String, GenericDRBlock> hotBlockMap;
	/**
	 * Full blocks that are no longer written; a delete that leaves one not full moves it to
	 * coldToHotBlockMap.
	 */
	private HashMap<String, GenericDRBlock> coldBlockMap;
	/**
	 * Cold blocks reopened by deleteData; createHotBlock takes from here before it makes a new
	 * block.
	 */
	private HashMap<String, GenericDRBlock> coldToHotBlockMap;
	
	/**
	 * Bounded to hotBlockCount; take() in addData waits until some writer returns a block, and
	 * doClose compares its size with hotBlockCount to see whether any block is still lent out.
	 */
	private BlockingQueue<GenericDRBlock> hotBlockQueue;
	
	/**
	 * Volatile so that a doStop call on one thread is seen by the isStopping checks that addData
	 * and deleteData make on other threads.
	 */
	private volatile boolean shutdown = false;
	/**
	 * Replaced in update because an executor that has been shut down accepts no new tasks.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	private final static Logger LOGGER = LogManager.getLogger("DataRepository");
	
	/**
	 * Order matters: the meta table must exist before rows are read, and
	 * loadMainBlocksFromMetaFile creates the maps that initHotBlocks uses. An interval of 0 turns
	 * off periodic commits; an interval of 30 commits after 30 s and then every 30 s.
	 */
	public GenericDR(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception
	{
		super(drBean);
		
		initBlocksMetaFile();
		
		loadMainBlocksFromMetaFile();

		initHotBlocks();
		
		if(hotBlockRefreshInterval()!=0)
			scheduler.scheduleAtFixedRate(new HotIndexCommitter(), hotBlockRefreshInterval(), hotBlockRefreshInterval(), TimeUnit.SECONDS);
	}
	
	/**
	 * shutdownNow interrupts a commit that is running, and a new scheduler then uses the possibly
	 * changed interval; the block maps and the queue are kept as they are.
	 */
	public GenericDR update(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception
	{
		super.update(drBean);
		
		scheduler.shutdownNow();
		scheduler = Executors.newScheduledThreadPool(1);
		
		if(hotBlockRefreshInterval()!=0)
			scheduler.scheduleAtFixedRate(new HotIndexCommitter(), hotBlockRefreshInterval(), hotBlockRefreshInterval(), TimeUnit.SECONDS);
		
		return this;
	}
	
	/**
	 * Creates the table only when it is absent, so the block rows stored by an earlier run survive
	 * a restart; the connection is closed by try-with-resources.
	 */
	private void initBlocksMetaFile() throws Exception
	{
		try(Connection connection = DBManager.getStoreConnection())
		{
			if(!persistenceHandler().checkIfMetaFileExists(connection, true))
			{
				LOGGER.info("CREATING Main-MetaInfo table for DataRepository '"+repositoryName()+"'");
				persistenceHandler().createMetaFile(connection, true);
			}
			else
			{
				LOGGER.info("Main-MetaInfo table for DataRepository '"+repositoryName()+"' already exists!");
			}
		}
	}
	
	/**
	 * Brings the hot set to hotBlockCount: with a count of 3 and 1 loaded hot block,
	 * createHotBlock runs twice; with 5 loaded hot blocks, 2 are moved to cold.
	 */
	private void initHotBlocks() throws Exception
	{
		LOGGER.info("VALIDATING Hot-Blocks for DataRepository '"+repositoryName()+"', [Allowed Hot-Blocks count : "+hotBlockCount()+"] [Current Hot-Blocks count : "+hotBlockMap.size()+"]");
		
		if(hotBlockMap.size()<hotBlockCount())
		{
			int diff = hotBlockCount()-hotBlockMap.size();
			for(int i=0;i<diff;i++)
				createHotBlock();
		}
		else if(hotBlockMap.size()>hotBlockCount())
		{
			int diff = hotBlockMap.size()-hotBlockCount();
			for(int i=0;i<diff;i++)
				moveHotBlockToCold(hotBlockMap.values().iterator().next());
		}
		
		// After the adjustment the map holds exactly hotBlockCount blocks, so put never waits
		// here.
		hotBlockQueue = new LinkedBlockingDeque<GenericDRBlock>(hotBlockCount());
		for(GenericDRBlock drBlock : hotBlockMap.values())
			hotBlockQueue.put(drBlock);
	}
	
	@SuppressWarnings("resource")
	private void loadMainBlocksFromMetaFile() throws Exception
	{
		hotBlockMap = new HashMap<>();
		coldBlockMap = new HashMap<>();
		coldToHotBlockMap = new HashMap<>();
		
		int errCount = 0;
		int batchFetchCount = 500;
		int fetchedCount = -1;
		int offset = 0;
		LOGGER.info("LOADING Main-Blocks for DataRepository '"+repositoryName()+"'");
		
		try(Connection storeCon = DBManager.getStoreConnection())
		{
			try(Statement statement = storeCon.createStatement())
			{
				while(fetchedCount!=0)
				{
					JSONArray resultBlockList = persistenceHandler().readFromMetaFile(statement, true, offset, batchFetchCount);
					fetchedCount = resultBlockList.length();
					offset += batchFetchCount;
					
					for(int i=0; i < fetchedCount; i++)
					{
						GenericDRBlock drBlock = null;
						try
						{
							drBlock = buildDRBlock(resultBlockList.getJSONObject(i));
							
							// A stored HOT block that is already full goes straight to cold, so
							// the hot set only holds blocks with room left; a null block or one in
							// any other state goes into no map.
							if(drBlock!=null && drBlock.currentBlockStateAction().toString().equalsIgnoreCase(GenericDRBlock.State.HOT.toString()))
							{
								if(drBlock.isFull())
									moveHotBlockToCold(drBlock);
								else
									hotBlockMap.put(drBlock.blockName(), drBlock);
							}
							else if(drBlock!=null && drBlock.currentBlockStateAction().toString().equalsIgnoreCase(GenericDRBlock.State.COLD.toString()))
							{
								coldBlockMap.put(drBlock.blockName(), drBlock);
							}
							else if(drBlock!=null && drBlock.currentBlockStateAction().toString().equalsIgnoreCase(GenericDRBlock.State.COLD__TO_HOT.toString()))
							{
								coldToHotBlockMap.put(drBlock.blockName(), drBlock);
							}
						}
						catch(Exception blockException)
						{
							LOGGER.error("EXCEPTION while loading Main-Block : "+(drBlock==null?null:drBlock.blockName())+" :: "+blockException.getMessage());
							// Sends the stack trace into the logger through a stream built by
							// IoBuilder.
							blockException.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
							errCount++;
						}
					}
				}
			}
		}
		
		LOGGER.info("SUMMARY of Main-Blocks for DataRepository '"+repositoryName()+"' [Hot Blocks : "+hotBlockMap.size()+"] [Cold Blocks : "+coldBlockMap.size()+"] ColdToHot Blocks : "+coldToHotBlockMap.size()+"] [Error Blocks : "+errCount+"]");
	}
	
	//build non-loaded blocks
	protected GenericDRBlock buildDRBlock(JSONObject blockObj) throws Exception
	{
		GenericDRBlock block = null; 
        
        String blockName = blockObj.getString("block_name");
        if(blockName!=null)
        {
        	int blockId = blockObj.getInt("block_id");
        	String dataRepositoryName = blockObj.getString("datarepository_name");
        	Long creationTime = blockObj.getLong("creation_time");
        	String state = blockObj.getString("state");
	        	
        	String status = blockObj.optString("status");
        	
        	int version = blockObj.getInt("version");
        	String zipPassword = blockObj.optString("zip_password");
        	Boolean isMerged = blockObj.optBoolean("is_merged");
        	
        	if(blockName==null || dataRepositoryName==null || creationTime==null || state==null)
    			throw new IllegalStateException("EXCEPTION while reading block meta file, either of blockName|dataRepositoryName|creationTime|state parameter's value is null!");
    		
			if(status==null || status.isEmpty())
				status="-";
    		
    		// Rows written for another repository are rejected, so one table's rows can't be
    		// loaded into the wrong repository.
    		if(!repositoryName().equalsIgnoreCase(dataRepositoryName))
    			throw new IllegalStateException("EXCEPTION while reading block meta file, dataRepositoryName doesn't match! Name in MetaFile : "+dataRepositoryName+", Processing Name : "+repositoryName());
    		
    		// A state that starts with neither the HOT nor the COLD text is rejected.
    		if(!(state.startsWith(GenericDRBlock.State.HOT.toString())||state.startsWith(GenericDRBlock.State.COLD.toString())))
    			throw new IllegalStateException("EXCEPTION while reading block meta file, block "+blockName+" should be either in HOT or COLD or COLD__TO_HOT state, but current state - "+state+"!");	
	        		
	        // Only an exact HOT state (ignoring case) loads through loadHotBlock with no range or
	        // size fields; every other accepted state goes through loadBlock, where a missing
	        // range, count or size becomes 0.
	        if(state.equalsIgnoreCase(GenericDRBlock.State.HOT.toString()))
	        {
				block =  GenericDRBlock.loadHotBlock(this, blockName, version, status, creationTime, blockId);
	    		
	    		block.encryptedZipPassword(zipPassword);
	        }
	        else
	        {
	        	Long startTime = blockObj.optLong("range_from");
	        	Long endTime = blockObj.optLong("range_to");
	        	Integer docCount = blockObj.optInt("doc_count");
	        	Long size = blockObj.optLong("size");
	        	Long rawSize = blockObj.optLong("raw_size");
	        	block = GenericDRBlock.loadBlock(this, blockName, version, state, status, creationTime, startTime, endTime, docCount, size, rawSize, blockId);
		    	block.encryptedZipPassword(zipPassword);
		    	block.isMerged(isMerged);
	        }
        }
		
		return block;
	}
	
	private void commitHotBlocks() throws Exception
	{
		// Iterates over a copy, so changes that other threads make to hotBlockMap during the
		// commit don't disturb the loop.
		HashMap<String, DRBlock> blockMap = new HashMap<String, DRBlock>(hotBlockMap);
		for(DRBlock drBlock : blockMap.values())
		{
			drBlock.commitIndex();
		}
	}
	
	/**
	 * Adds the block to hotBlockMap but not to the queue, so callers must put it there. A new
	 * block is named prefix_millis, for example "logs_1000" for the prefix "logs" at 1000 ms, and
	 * starts with id 0.
	 */
	private GenericDRBlock createHotBlock() throws Exception
	{
		GenericDRBlock drBlock; 
		if(coldToHotBlockMap.size()>0)
		{
			drBlock = coldToHotBlockMap.remove(coldToHotBlockMap.keySet().iterator().next());
			drBlock.changeStateTo(GenericDRBlock.State.HOT);
			LOGGER.info("CHANGED STATE of DataRepository '"+repositoryName()+"' - Block '"+drBlock.blockName()+"' from COLD__TO_HOT to HOT");
		}
		else
		{
			Long currentTime = System.currentTimeMillis();
			String blockName = blockPrefix()+"_"+currentTime;
			drBlock = GenericDRBlock.createHotBlock(this, blockName, currentTime, 0);
			LOGGER.info("CREATED Hot-Block '"+drBlock.blockName()+"' for DataRepository '"+repositoryName()+"'");
		}
		hotBlockMap.put(drBlock.blockName(), drBlock);
		
		return drBlock;
	}
	
	private void moveHotBlockToCold(GenericDRBlock drBlock) throws Exception
	{
		// The state is changed before the maps are touched, so if changeStateTo throws, the block
		// stays in hotBlockMap.
		drBlock.changeStateTo(GenericDRBlock.State.COLD);
		hotBlockMap.remove(drBlock.blockName());
		coldBlockMap.put(drBlock.blockName(), drBlock);
		LOGGER.info("CHANGED STATE of DataRepository '"+repositoryName()+"' - Block '"+drBlock.blockName()+"' from HOT to COLD");
	}
	
	/**
	 * Cold and cold-to-hot blocks are chosen when their range overlaps [rangeFrom, rangeTo],
	 * bounds included; for a query of 100-200, a block of 150-300 matches the third test and a
	 * block of 250-300 matches none. A null bound, in the query or in the block, leaves that block
	 * out, while hot blocks are always added.
	 */
	public ArrayList<DRBlock> getBlocksInRange(Long rangeFrom, Long rangeTo) throws Exception
	{
		LOGGER.info("# Going to get Indices in range : "+rangeFrom+" - "+rangeTo);
		ArrayList<DRBlock> refDRBlockList = new ArrayList<DRBlock>();
		int totalIndcices = coldBlockMap.size()+coldToHotBlockMap.size()+hotBlockMap.size();
		int selectedIndcices=0;
		HashMap<String, DRBlock> blockMap = new HashMap<String, DRBlock>(coldBlockMap);
		blockMap.putAll(coldToHotBlockMap);
		for(DRBlock drIndex : blockMap.values())
		{
			Long blockRangeFrom = drIndex.rangeFrom();
			Long blockRangeTo = drIndex.rangeTo();
			if(rangeFrom!=null&&rangeTo!=null&&
					(blockRangeFrom!=null&&blockRangeTo!=null) &&
					((blockRangeFrom>=rangeFrom&&blockRangeTo<=rangeTo)||
					(blockRangeFrom<=rangeFrom&&blockRangeTo>=rangeTo)||
					(blockRangeFrom>=rangeFrom&&blockRangeFrom<=rangeTo)||
					(blockRangeTo>=rangeFrom&&blockRangeTo<=rangeTo)))
			{
				refDRBlockList.add(drIndex);
				drIndex.logMinMetaInfo();
				selectedIndcices++;
			}
		}
		
		blockMap = new HashMap<String, DRBlock>(hotBlockMap);
		for(DRBlock drIndex : blockMap.values())
		{
			refDRBlockList.add(drIndex);
			drIndex.logMinMetaInfo();
			selectedIndcices++;
		}
		LOGGER.info("[Selected Indices : "+selectedIndcices+"/"+totalIndcices+"]");
		
		return refDRBlockList;
	}
	
	/**
	 * Sums the on-disk size of cold and cold-to-hot blocks older than noDays; hot blocks are never
	 * counted.
	 */
	public long getMainBlocksDiskSizeOlderThan(int noDays) throws Exception
	{
		long totalSize = 0l;
		
		for(GenericDRBlock drBlock : coldBlockMap.values())
		{
			if(drBlock.isOlderThan(noDays))
				totalSize += FileUtils.sizeOf(new File(drBlock.blockPath()));
		}
		
		for(GenericDRBlock drBlock : coldToHotBlockMap.values())
		{
			if(drBlock.isOlderThan(noDays))
				totalSize += FileUtils.sizeOf(new File(drBlock.blockPath()));
		}
		
		return totalSize;
	}
	
	public JSONObject addData(DataRepositoryActionRequest request) throws Exception
	{
		JSONObject jResponse = new JSONObject();
		if(!isStopping())
		{
			// Waits until a hot block is free; with hotBlockCount blocks, at most that many
			// addData calls write at once.
			GenericDRBlock hotBlock = hotBlockQueue.take();
			synchronized (hotBlock.index_lock)
			{
				try
				{
					if(request.dataFilePath()!=null)
						jResponse = hotBlock.addDataToIndex(request.dataFilePath(), request.fileEncoding(), request.splitBy());
					else
						jResponse = hotBlock.addDataToIndex(request.bulkData());
				}
				finally
				{
					// A full block is replaced by a new hot block, so the queue stays at
					// hotBlockCount.
					if(hotBlock.isFull())
					{
						moveHotBlockToCold(hotBlock);
						hotBlockQueue.put(createHotBlock());
					}
					else
						hotBlockQueue.put(hotBlock);
				}
			}
		}
		else
		{
			throw new Exception("DataEngine XNode is shutting down!");
		}
		
		return jResponse;
	}
	
	public JSONObject updateData(DataRepositoryActionRequest request) throws Exception
	{
		throw new UnsupportedOperationException("indexUpdateData not supported for Generic Repository '"+repositoryName()+"'!");
	}
	
	//Delete : Remove data from BlocksIndices
	public JSONObject deleteData(DataRepositoryActionRequest request) throws Exception 
	{
		LOGGER.info("Delete Query : "+request.query());
		JSONObject jResponse = new JSONObject();
		// Calls already in progress finish after doStop; only calls that start later are refused.
		if(!isStopping())
		{
			//delete from hot index
			for(GenericDRBlock drBlock : hotBlockMap.values())
			{
				// Locks each block so the delete doesn't run alongside an addData on the same
				// block.
				synchronized (drBlock.index_lock)
				{
					drBlock.deleteDataFromIndex(request.query());
				}
			}
			
			//delete from coldToHot
			for(GenericDRBlock drBlock : coldToHotBlockMap.values())
			{
				synchronized (drBlock.index_lock)
				{
					drBlock.deleteDataFromIndex(request.query());
				}
			}
			
			//delete from cold index
			Iterator<Map.Entry<String, GenericDRBlock>> coldBlockIter = coldBlockMap.entrySet().iterator();
			while(coldBlockIter.hasNext())
			{
				GenericDRBlock drBlock = coldBlockIter.next().getValue();
				synchronized (drBlock.index_lock)
				{
					try
					{
						drBlock.deleteDataFromIndex(request.query());
					}
					finally
					{
						// Runs even when the delete throws; a cold block left not full after the
						// delete is moved to cold-to-hot, where createHotBlock can reuse it.
						if(!drBlock.isFull())
						{
							drBlock.changeStateTo(GenericDRBlock.State.COLD__TO_HOT);
							coldToHotBlockMap.put(drBlock.blockName(), drBlock);
							coldBlockIter.remove();
						}
					}
				}
			}
			
			// Reached only when no delete threw, so the reply always shows zero errors; failures
			// leave as exceptions instead.
			jResponse.put("error_code", 0);
			jResponse.put("error_count", 0);
		}
		else
		{
			throw new Exception("DataEngine XNode is shutting down!");
		}
		
		return jResponse;
	}
	
	public JSONObject syncBlocksMeta(DataRepositoryActionRequest request) throws Exception
	{
		throw new UnsupportedOperationException("syncBlocksMeta not supported for Generic Repository '"+repositoryName()+"'!");
	}
	
	public void archiveOldBlocks() throws Exception
	{
		throw new UnsupportedOperationException("archiveOldBlocks not supported for Generic Repository '"+repositoryName()+"'!");
	}
	
	public JSONObject loadArchiveBlocks(DataRepositoryActionRequest request) throws Exception
	{
		throw new UnsupportedOperationException("loadArchiveBlocks not supported for Generic Repository '"+repositoryName()+"'!");
	}
	
	public JSONObject unloadArchiveBlocks(DataRepositoryActionRequest request) throws Exception
	{
		throw new UnsupportedOperationException("unloadArchiveBlocks not supported for Generic Repository '"+repositoryName()+"'!");
	}
	
	public JSONObject addMigrationData(DataRepositoryActionRequest request) throws Exception
	{
		throw new UnsupportedOperationException("addMigrationData not supported for Generic Repository '"+repositoryName()+"'!");
	}
	
	public JSONObject validateMigrationData(DataRepositoryActionRequest request) throws Exception
	{
		throw new UnsupportedOperationException("validateMigrationData not supported for Generic Repository '"+repositoryName()+"'!");
	}
	
	/**
	 * Closes every block's index writer under its lock before the directory is deleted, then
	 * removes the meta table and meta file. It returns true even when the directory could not be
	 * deleted; that failure is only logged.
	 */
	public boolean drop() throws Exception
	{
		File repoFile = new File(defaultMainBlocksLocation());
		
		for(GenericDRBlock drBlock : hotBlockMap.values())
		{
			synchronized (drBlock.index_lock)
			{
				drBlock.currentBlockStateAction().closeIndexWriter();
			}
		}
		
		for(GenericDRBlock drBlock : coldToHotBlockMap.values())
		{
			synchronized (drBlock.index_lock)
			{
				drBlock.currentBlockStateAction().closeIndexWriter();
			}
		}
		
		for(GenericDRBlock drBlock : coldBlockMap.values())
		{
			synchronized (drBlock.index_lock)
			{
				drBlock.currentBlockStateAction().closeIndexWriter();
			}
		}
		
		FileUtils.deleteQuietly(repoFile);
		if(repoFile.exists())
			LOGGER.info("DELETE DataRepository :: FAILED to delete dir '"+defaultMainBlocksLocation()+"'!");
		else
			LOGGER.info("DELETE DataRepository :: deleted dir '"+defaultMainBlocksLocation()+"'!");
		
		try(Connection connection = DBManager.getStoreConnection())
		{
			persistenceHandler().dropMetaFile(connection, true);
		}
		persistenceHandler().deleteMetaFile(true);
		
		LOGGER.info("DROPPED DataRepository '"+repositoryName()+"'");
		
		return true;
	}
	
	/**
	 * Only sets the flag; blocks, the queue and the scheduler are left for doClose.
	 */
	public void doStop()
	{
		shutdown=true;
	}
	
	/**
	 * True only when every hot block is back in the queue, meaning no addData is writing; with a
	 * count of 3 and 2 blocks queued it returns false, and the scheduler is not stopped.
	 */
	public boolean doClose()
	{
		boolean isHotBlockFree = hotBlockQueue.size()==hotBlockCount();
		if(isHotBlockFree)
			scheduler.shutdownNow();
		return isHotBlockFree;
	}
	
	public boolean isStopping()
	{
		return shutdown;
	}
	
	/**
	 * Catches Throwable because a task run by scheduleAtFixedRate that throws has all its later
	 * runs cancelled.
	 */
	private final class HotIndexCommitter implements Runnable
	{
		public void run() 
    	{
			try
			{
				// Names the pool thread on each run, so log lines from the commit can be traced to
				// this repository.
				Thread.currentThread().setName("HotIndexCommitter_"+repositoryName());
				commitHotBlocks();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				LOGGER.error("EXCEPTION HotIndexCommitter : "+e.getMessage());
			}
    	}
	}
}
