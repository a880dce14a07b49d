/*
 * Keeps the block (index) bookkeeping for one Elasticsearch-backed data repository: a properties
 * file of BLOCK.<n>.* entries, mirrored in an in-memory map, plus the name and document count of
 * the current HOT block. fetchBlockInfo or initBlockInfoFile must run before createBlock,
 * updateBlock or getElasticIndexList, because they are what create blockMap. Callers add to the
 * hot count, and rolloverBlock, once that count reaches the rotation size, closes the hot block as
 * COLD with its TIME_GENERATED range and opens the next HOT block. archiveBlock and restoreBlock
 * move expired indices to zipped snapshots and back, all through the first DE node.
 */
package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.adap.dataengine.commons.datarepository.DRBlockUtil;
import com.calvodex.adap.dataengine.commons.datarepository.DRSchema;
import com.calvodex.adap.dataengine.commons.datarepository.ElasticDRConfFile;
import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.adap.dataengine.commons.file.ZipUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestDRNetCalls;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.engine.node.ElasticNode;
import com.calvodex.dataengine.controller.view.DEParams;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.elasticsearch.client.Response;
import org.json.JSONObject;

/**
 * 
 * This class manages each data repository.
 * It holds block level information and other required data.
 * - manages block rotation
 * - manages block archives
 *
 */

public class ElasticCtlrDataRepository extends CtlrDataRepository
{
    /**
     * Lowercased block prefix plus "_template_1"; setBlockPrefix keeps it in step with the prefix.
     */
    private String elasticIndexTemplateName;
    /**
     * Documents counted into the current hot block, compared against the rotation size; reset to 0
     * whenever a different block becomes HOT, and reloaded from a search total in fetchBlockInfo.
     */
    private int hotBlockDocCount = 0;
    /**
     * Name of the block currently in HOT state; empty until createBlock, updateBlock or
     * fetchBlockInfo marks one HOT.
     */
    private String hotBlockName = "";
    /**
     * Number of BLOCK.<n> entries written so far; it is also the next sequence number and the
     * numeric suffix of the next rollover block name.
     */
    private int blockCount = 0;
    /**
     * Handle to "<repositoryName>-Block.meta" in the block info directory, holding BLOCK_COUNT and
     * the per-block entries.
     */
    private PropertiesFileUtil.PropertiesFileHandle blockInfoFileHandle;
    /**
     * Block name to block info, including each block's sequence number in the file; null until
     * fetchBlockInfo or initBlockInfoFile runs.
     */
    private HashMap<String, ElasticBlock>  blockMap;
    /**
     * Guards the second reachedMaxBlockDocCount check in rolloverBlock so that only one caller
     * performs a given rollover.
     */
    private volatile Object hotBlockLock = new Object();
    
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    
    public ElasticCtlrDataRepository(ElasticDRConfFile.DataRepositoryBean drBean, DRSchema schema) throws Exception
    {
        super(drBean, schema);
        // For example, block prefix "Web" gives the template name "web_template_1".
        this.elasticIndexTemplateName = this.getBlockPrefix().toLowerCase()+"_template_1";
        
        // Intialize block info
        if (AdapEnvironment.DE_E_DR_BLOCK_INFO_DIR.value().toFile().exists() == false)
            AdapEnvironment.DE_E_DR_BLOCK_INFO_DIR.value().toFile().mkdirs();
        // The directory is created first so that the handle can be opened on a path whose parent
        // exists.
        this.blockInfoFileHandle = PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_DR_BLOCK_INFO_DIR.value()+File.separator+this.getRepositoryName()+"-Block.meta", true);
    }

    public String getElasticIndexTemplateName()
    {
        return this.elasticIndexTemplateName;
    }
    @Override
    public void setBlockPrefix(String blockPrefix)
    {
        super.setBlockPrefix(blockPrefix);
        this.elasticIndexTemplateName = blockPrefix.toLowerCase()+"_template_1";
    }

    public void setHotBlockRotationSize(String hotIndexRotationSize)
    {
        // Strips the "SIZE_" prefix and delegates to the int overload, so "SIZE_500000" becomes
        // 500000; anything non-numeric left after stripping throws NumberFormatException.
        this.setHotBlockRotationSize(Integer.parseInt(hotIndexRotationSize.replace("SIZE_", "")));
    }

    public int getHotBlockDocCount()
    {
        return hotBlockDocCount;
    }

    public void setHotBlockDocCount(int hotBlockDocCount)
    {
        this.hotBlockDocCount = hotBlockDocCount;
    }

    public void incrHotBlockDocCount(int newBlockDocCount)
    {
        hotBlockDocCount += newBlockDocCount ;
    }

    public boolean reachedMaxBlockDocCount()
    {
        // True once the count reaches the limit, not only once it exceeds it: with a rotation size
        // of 1000, a count of 1000 already returns true.
        if(this.hotBlockDocCount >= this.getHotBlockRotationSize())
            return true;
        else
            return false;
    }

    public PropertiesFileUtil.PropertiesFileHandle getBlockInfoFileHandle()
    {
        return blockInfoFileHandle;
    }

    public String getHotBlockName(int index)
    {
        return hotBlockName;
    }
    
    public String getIndexAlias()
    {
        return this.getSchema().getElasticIndexAlias();
    }
    
    /**
     * Builds the index template from the schema: with prefix "web", the pattern "web_*" plus the
     * schema's settings, field mappings and aliases, returned as JSON text.
     */
    public String getElasticIndexTemplateContent() throws Exception
    {        
        String templateStr = "{\"template\" : \""+this.getBlockPrefix()+"_*\"}";
        JSONObject templateObj = new JSONObject(templateStr);

        templateObj.put("settings", this.getSchema().getElasticIndexSettingsObj());
        templateObj.put("mappings", this.getSchema().getElasticFieldMappingObj());
        templateObj.put("aliases", this.getSchema().getElasticAliasesObj());
        
        return templateObj.toString();
    }

    public void indexFiles(String fileAbsName, String instanceName) throws Exception
    {    	
    	// All indexing goes through the first node in the DE node list.
    	DE.deNodes().nodes().get(0).DR().addData(this, fileAbsName);
    }

    /**
     * Walks every index that matches "<prefix>*". Each one that DRBlockUtil.canArchiveBlock
     * accepts, given the retention days and rotation type, is snapshotted into a fresh snapshot
     * repository, zipped into the archive folder and then removed. A failure on one block is
     * logged, and the loop moves on to the next block.
     */
    public void archiveBlock() throws Exception
    {
        ElasticNode deNode = (ElasticNode) DE.deNodes().nodes().get(0) ;
        ArrayList<String> blockList = deNode.DR().getIndexNameList(this.getBlockPrefix()+"*");
        
        for (String blockActualName : blockList)
        {
            try {
                if(DRBlockUtil.canArchiveBlock(blockActualName, this.getMainBlockRetentionDays(), this.getHotBlockRotationType()))
                {
                    long startTime = System.currentTimeMillis();
                    LOGGER.info("ARCH :: Going to archive block : "+blockActualName);
                    long curTimestamp = System.currentTimeMillis();
                    // create repo & snapshot
                    String repoName = "repo_"+blockActualName+"_"+curTimestamp;
                    String snapshotName = "snap_"+blockActualName+"_"+curTimestamp;
                    // The relative name is what the snapshot repository is registered with, while
                    // the absolute path under ELASTIC_HOME_DIR on the next line is what gets
                    // zipped and deleted afterwards.
                    String repoLocation = blockActualName+"_"+curTimestamp;
                    String repoAbsLocation = AdapEnvironment.ELASTIC_HOME_DIR.value().toAbsolutePath() + File.separator + blockActualName+"_"+curTimestamp;
                    String archLocation = AdapEnvironment.DE_E_DATA_ARCHIVE_DIR.value().toAbsolutePath()+File.separator+this.getBlockPrefix()+File.separator;
                    
                    deNode.admin().createSnapshotRepository(repoName, repoLocation);
                    Response resp = deNode.DR().snapshotIndex(blockActualName, snapshotName, repoName, true);
                    // Cleanup happens only after a 200 response; on a null or non-200 response the
                    // index, snapshot and repository are all left in place and only the timing is
                    // logged.
                    if(null != resp && resp.getStatusLine().getStatusCode() == 200)
                    {
                        if(!new File(archLocation).exists())
                            new File(archLocation).mkdirs();
                        // The zip is written before the index is deleted, so the archive exists by
                        // the time the live data is removed.
                        ZipUtil.zip(repoAbsLocation, archLocation+blockActualName+"_"+curTimestamp+".zip");
                        
                        // delete index, delete snapshot, delete and remove repo
                        deNode.DR().deleteIndex(blockActualName);
                        deNode.DR().deleteSnapshot(snapshotName, repoName);
                        deNode.admin().deleteSnapshotRepository(repoName);
                        
                        // delete repo directory
                        deleteDir(new File(repoAbsLocation));
                    }
                    
                    long endTime = System.currentTimeMillis();
                    LOGGER.info("ARCH :: Total time to archive block '"+blockActualName+"' : "+(endTime-startTime)/1000.0F + " secs");
                } else
                    LOGGER.info("ARCH :: Block '"+blockActualName+"' is within retention count, so skipping archive...");
            } catch(Exception e)
            {
                LOGGER.severe("EXCEPTION while archiving block '"+blockActualName+"'!");
                LOGGER.severe(e.getMessage());
                e.printStackTrace();
            }
        }
        
    }
    
    // lists the archive folder of this repository's blocks; no time range matching is done yet
    public void findRestoreBlock(long fromTimestamp, long toTimestamp)
    {
        
        String archLocation = AdapEnvironment.DE_E_DATA_ARCHIVE_DIR.value().toAbsolutePath()+File.separator+this.getBlockPrefix()+File.separator;
        File archFolder = new File(archLocation);
        archFolder.listFiles();
        
    }
    
    // Restore archived blocks
    public void restoreBlock(ArrayList<String> blockList)
    {
        // Each entry is an archived name of the form "<block>_<timestamp>", the base name of a zip
        // written by archiveBlock.
        ElasticNode deNode = (ElasticNode) DE.deNodes().nodes().get(0) ;
        for (String blockActualNameTS : blockList)
        {
            try {
                long startTime = System.currentTimeMillis();
                LOGGER.info("ARCH :: Going to restore block : "+blockActualNameTS);
                
                // Drops the trailing timestamp: "web_3_T" gives "web_3". A name without "_" makes
                // substring throw, and that entry is then logged and skipped.
                String blockActualName = blockActualNameTS.substring(0, blockActualNameTS.lastIndexOf("_"));
                
                // create repo & snapshot
                String repoName = "repo_"+blockActualNameTS;
                String snapshotName = "snap_"+blockActualNameTS;
                String repoLocation = AdapEnvironment.ELASTIC_HOME_DIR.value().toAbsolutePath() + File.separator + blockActualNameTS;
                String archLocation = AdapEnvironment.DE_E_DATA_ARCHIVE_DIR.value().toAbsolutePath()+File.separator+this.getBlockPrefix()+File.separator;
                String zipFile = archLocation+blockActualNameTS+".zip";
                // Backslashes are doubled before the path is used for the repository, the unzip
                // and the later directory delete.
                repoLocation = repoLocation.replace("\\", "\\\\");
                
                // The repository is registered first, and the zip is then unpacked into its
                // location so that the restore call below can find the snapshot.
                deNode.admin().createSnapshotRepository(repoName, repoLocation);
                ZipUtil.unZip(zipFile, repoLocation);
                // Passes both the original index name and an "arch_"-prefixed name derived from
                // the archived entry.
                Response resp = deNode.DR().restoreIndex(blockActualName, "arch_"+blockActualNameTS, snapshotName, repoName, true);
                // The snapshot, repository and unpacked directory are cleared only when the
                // restore returns 200.
                if(null != resp && resp.getStatusLine().getStatusCode() == 200)
                {
                    // delete repository
                    deNode.DR().deleteSnapshot(snapshotName, repoName);
                    deNode.admin().deleteSnapshotRepository(repoName);
                    deleteDir(new File(repoLocation));
                }
                
                long endTime = System.currentTimeMillis();
                LOGGER.info("ARCH :: Total time to restore block '"+blockActualNameTS+"' : "+(endTime-startTime)/1000.0F + " secs");
            } catch(Exception e)
            {
                LOGGER.severe("EXCEPTION while restoring block '"+blockActualNameTS+"'!");
                LOGGER.severe(e.getMessage());
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * For SIZE rotation the answer comes from blockMap: the HOT block is always included, and a
     * COLD block is included only when all four timestamps are non-null and its range overlaps
     * [from, to]. For example, a COLD block spanning 100–200 is included for the range 150–300
     * through the last condition. Other rotation types are resolved by DRBlockUtil from the prefix
     * alone.
     */
    public ArrayList<String> getElasticIndexList(Long fromTimestamp, Long toTimestamp)  
    {
        ArrayList<String> indexList = new ArrayList<String>();
        if(this.getHotBlockRotationType().compareTo(DRBlockRotationType.SIZE) == 0 ) 
        {
            for (ElasticBlock drIndex : blockMap.values()) 
            {
                Long startTime = drIndex.getStartTime();
                Long endTime = drIndex.getEndTime();
                if(fromTimestamp != null && toTimestamp != null && startTime != null && endTime != null && drIndex.getState().equals("COLD")) {
                    // These four conditions together amount to an overlap test, and touching
                    // endpoints count: a block ending at 150 matches a range starting at 150.
                    if( ( startTime >= fromTimestamp && endTime <= toTimestamp ) || 
                        ( startTime <= fromTimestamp && endTime >= toTimestamp ) || 
                        ( startTime >= fromTimestamp && startTime <= toTimestamp ) || 
                        ( endTime >= fromTimestamp && endTime <= toTimestamp ) ) 
                    {
                        indexList.add(drIndex.getBlockName());
                    }
                }else {
                    if(drIndex.getState().equals("HOT"))
                        indexList.add(drIndex.getBlockName());
                }
            }
        } else 
            indexList = DRBlockUtil.getBlockList(fromTimestamp, toTimestamp, this.getBlockPrefix(), this.getHotBlockRotationType());
        return indexList;   
    }
    /**
     * Joins the names with " OR " and increments totalIndices once per name: ["a","b"] gives "a OR
     * b" and adds 2. An empty list gives "" and adds nothing.
     */
    public String getElasticIndexListStr(Long fromTimestamp, Long toTimestamp, AtomicInteger totalIndices) 
    {
        ArrayList<String> indexList = this.getElasticIndexList(fromTimestamp, toTimestamp);
        String indexListStr = "";
        
        for (String indexName : indexList)
        {
            indexListStr += " OR "+ indexName;
            totalIndices.incrementAndGet();
        }
        // Removes only the leading separator added before the first name.
        indexListStr = indexListStr.replaceFirst(" OR ", "");
        return indexListStr;
    }
    
    /**
     * Initialize file
     */
    public void initBlockInfoFile() throws Exception 
    {
        // Clears the file down to BLOCK_COUNT=0 and saves it before resetting the in-memory count
        // and map; hotBlockName and hotBlockDocCount are left unchanged.
        this.blockInfoFileHandle.clear();
        this.blockInfoFileHandle.updateProperty("BLOCK_COUNT", ""+0);
        this.blockInfoFileHandle.saveFile();
        this.blockCount = 0;
        this.blockMap = new HashMap<String, ElasticBlock>();
    }
    /**
     * Create block
     * This create creates new ElasticBlock with its stats and adds the information to file
     * If createInRepo=true, it actually creates the block in elastic repository
     */
    
    public void createBlock(String blockName, long startTime, long endTime, long docCount, String state, boolean createInRepo) throws Exception
    {
        // The index is created before any file entry is written, so if creation throws, the block
        // is not recorded.
        if(createInRepo)
            ((ElasticRestDRNetCalls) DE.deNodes().nodes().get(0).DR()).createIndex(blockName);
        
        // Entries are written under the current blockCount as the sequence number, and BLOCK_COUNT
        // is then incremented. With blockCount 2, the keys are BLOCK.2.*, BLOCK_COUNT becomes 3
        // and the block's sequence number is 2.
        this.blockInfoFileHandle.setBlancLinesBefore("BLOCK."+this.blockCount+"."+"NAME", 2);
        this.blockInfoFileHandle.setComment("BLOCK."+this.blockCount+"."+"NAME", blockName);
        this.blockInfoFileHandle.updateProperty("BLOCK."+this.blockCount+"."+"NAME", blockName);
        this.blockInfoFileHandle.updateProperty("BLOCK."+this.blockCount+"."+"STATE", state);
        this.blockInfoFileHandle.updateProperty("BLOCK."+this.blockCount+"."+"START_TIME", ""+startTime);
        this.blockInfoFileHandle.updateProperty("BLOCK."+this.blockCount+"."+"END_TIME", ""+endTime);
        this.blockInfoFileHandle.updateProperty("BLOCK."+this.blockCount+"."+"DOC_COUNT", ""+docCount);
        this.blockInfoFileHandle.updateProperty("BLOCK_COUNT", ""+(++this.blockCount));
        this.blockInfoFileHandle.saveFile();
        ElasticBlock indexInfo = new ElasticBlock(blockName, startTime, endTime, docCount, state, this.blockCount-1);
        // Adding a name that is already present writes a new file entry and replaces the map
        // value, so the older entry stays in the file under its own sequence number.
        blockMap.put(blockName, indexInfo);
        
        // Only a change of HOT block resets the count; re-creating the block that is already hot
        // keeps it.
        if(state.equals("HOT") && !this.hotBlockName.equals(blockName))
        {
            this.hotBlockName = blockName;
            this.hotBlockDocCount = 0;
        }
    }
    
    /**
     * Update block
     * This update updates ElasticBlock info and blocks file
     */
    
    public void updateBlock(String blockName, long startTime, long endTime, long docCount, String state) throws Exception
    {
        // Rewrites the four stat entries at the block's stored sequence number, so its file
        // position never changes; the NAME entry is not rewritten. An unknown name throws.
        if(this.blockMap.containsKey(blockName))
        {
            ElasticBlock blockInfo = this.blockMap.get(blockName);
            int seqNo = blockInfo.getseqNo();
            
            this.blockInfoFileHandle.updateProperty("BLOCK."+seqNo+"."+"STATE", state);
            this.blockInfoFileHandle.updateProperty("BLOCK."+seqNo+"."+"START_TIME", ""+startTime);
            this.blockInfoFileHandle.updateProperty("BLOCK."+seqNo+"."+"END_TIME", ""+endTime);
            this.blockInfoFileHandle.updateProperty("BLOCK."+seqNo+"."+"DOC_COUNT", ""+docCount);
            this.blockInfoFileHandle.saveFile();
            blockInfo.setStartTime(startTime);
            blockInfo.setEndTime(endTime);
            blockInfo.setDocCount(docCount);
            blockInfo.setState(state);
            blockMap.put(blockName, blockInfo);
            
            if(state.equals("HOT") && !this.hotBlockName.equals(blockName))
            {
                this.hotBlockName = blockName;
                this.hotBlockDocCount = 0;
            }
        } else
        {
            throw new Exception("Trying to update non-existent ElasticBlock info : "+blockName);
        }
    }
    
    
    @Override
    public void rolloverBlock() throws Exception
    {
        // The check is made once outside the lock and once inside it, so concurrent callers that
        // pass the first check do not roll over twice.
        if(this.reachedMaxBlockDocCount())
        {
            synchronized (hotBlockLock){
                if(this.reachedMaxBlockDocCount()) 
                {
                    LOGGER.info("Going to rollover block, blockName : "+this.hotBlockName+" :: curIndexDocCount : "+this.hotBlockDocCount+" :: hotIndexRotationSize : "+this.getHotBlockRotationSize());
                    String oldBlockName = this.hotBlockName;
                    // The new name uses the index alias and the current blockCount, for example
                    // "web_3" when blockCount is 3; createBlock then raises blockCount to 4.
                    String newBlockName = this.getSchema().getElasticIndexAlias()+"_"+this.blockCount;
                    DEParams deParams=new DEParams();
                    // A MIN_MAX aggregation over TIME_GENERATED for this repository supplies the
                    // time range recorded for the block being closed.
                    deParams.viw.query.obj = DRQuery.build("*:*", "MIN_MAX(TIME_GENERATED)",this.getRepositoryName());
                    deParams.viw.query.aggr_field = "TIME_GENERATED";
                    HashMap<String,Object> resMap=((DE.deNodes().nodes().get(0))).DR().executeSearchQuery(deParams);
                    long minValue = (long) resMap.get("minValue") ;
                    long maxValue = (long) resMap.get("maxValue");
                    // The old block is closed before the new one is created; createBlock with
                    // state HOT then switches hotBlockName and resets the count to 0.
                    this.updateBlock(oldBlockName, minValue, maxValue, this.hotBlockDocCount, "COLD");
                    this.createBlock(newBlockName, 0L, 0L, 0L, "HOT", true);
                }
            }
        }
    }
    /**
     * Read block info from blocks file
     * Find HOT block and update count
     */
    public void fetchBlockInfo() throws Exception
    {
        // Rebuilds the map from the file, reading entries 0 to BLOCK_COUNT-1; a missing STATE
        // defaults to COLD, and missing times or counts default to 0.
        this.blockMap = new HashMap<String, ElasticBlock>();
        this.blockCount = this.blockInfoFileHandle.getInt("BLOCK_COUNT",  0);
        
        for(int i=0; i<this.blockCount; i++)
        {
            String blockName = this.blockInfoFileHandle.getString("BLOCK."+i+"."+"NAME",  null);
            long startTime = this.blockInfoFileHandle.getLong("BLOCK."+i+"."+"START_TIME", 0L);
            long endTime = this.blockInfoFileHandle.getLong("BLOCK."+i+"."+"END_TIME",  0L);
            long docCount = this.blockInfoFileHandle.getLong("BLOCK."+i+"."+"DOC_COUNT",  0L);
            String state = this.blockInfoFileHandle.getString("BLOCK."+i+"."+"STATE",  "COLD");
            
            ElasticBlock blockInfo = new ElasticBlock( blockName, startTime, endTime, docCount, state, i);
            blockMap.put(blockName, blockInfo);
            
            // If more than one entry is HOT, the last one read becomes the hot block.
            if(state.equals("HOT"))
            {
                DEParams deParams=new DEParams();
                deParams.viw.query.obj=DRQuery.build("*:*", null,this.getRepositoryName());
                deParams.viw.rtable.row_from=0;
                // Only the hit total is used, so a page of two rows is enough to obtain it.
                deParams.viw.rtable.page_size=2;
                HashMap<String,Object> resMap=null;
                resMap=((DE.deNodes().nodes().get(0))).DR().executeSearchQuery(deParams); 
                JSONObject hitsObj = (JSONObject) resMap.get("hitsObj") ;
                this.hotBlockName = blockName;
                // The hot count is re-seeded from the search total rather than from the DOC_COUNT
                // stored in the file.
                this.hotBlockDocCount = hitsObj.getInt("total");
                
                LOGGER.info("HOT BLOCK : DataRepositoryName : "+this.getRepositoryName()+" :: HotBlockName : "+this.hotBlockName+" :: HotBlockCount : "+this.hotBlockDocCount);
            }
        }
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false and leaving the
     * rest in place.
     */
    private boolean deleteDir(File dir) throws Exception
    {
        if (dir.isDirectory()) 
        {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) 
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) 
                {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
