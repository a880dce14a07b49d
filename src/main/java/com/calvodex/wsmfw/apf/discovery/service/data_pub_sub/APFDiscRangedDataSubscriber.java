/*
 * Ranged-model subscriber that keeps two writers open: a detail file receiving transformed lines
 * and a container file listing detail file names. When bulkWriteCount reaches bulkWriteBatchSize,
 * the detail file is closed, its name is appended to the container, and a new detail file is
 * opened. On on-premise products the container is then processed and replaced, so each container
 * lists one detail file; otherwise one container gathers every name until onComplete. onInit must
 * precede onData because it opens both writers.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_pub_sub;

import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.service.data_processor.APFDiscDataProcessor;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscFileUtil;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the ranged discovery data subscriber implementation which is used when the data processing model is 'ranged'.
 * A ranged model employs two stage data processing. During ranged data processing, two types of data files will be created on the disk.
 * <ul>
 * <li>The <b>metadata file</b> will contain the filenames of all the <b>detail files</b>.</li>
 * <li>The <b>detail file</b> will contain the actual discovery data.</li>
 * </ul>
 * 
 */
public class APFDiscRangedDataSubscriber implements APFDiscDataSubscriber
{
  private static final Logger LOGGER = Logger.getLogger(APFDiscRangedDataSubscriber.class.getName());
  
  private Long startTime;
  
  private final Long discHistoryId;
  private final Long discProcessId;
  private final Long discProfileId;
  
  private final APFProductType moduleType;
  private final APFDiscHandlerHook discHandlerHook;
  private final APFDiscDataProcessor dataProcessor;
  
  private String fileName;
  private String fileContainerName;
  private PrintWriter fileWriter;
  private PrintWriter fileContainerWriter;
  
  /**
   * Both identifiers start at 0 and are incremented before use, so the first detail and container
   * files are numbered 1.
   */
  private final AtomicLong fileIdentifier;
  private final AtomicLong fileContainerIdentifier;
  /**
   * Counts only publications that produced no written line (null or empty data, an empty
   * transformed list, or an empty element), not written lines, so these drive the rollover.
   */
  private final AtomicLong bulkWriteCount;
  private final int bulkWriteBatchSize;
  
  public APFDiscRangedDataSubscriber(APFDiscDataProcessorState dataProcessorState) throws Exception
  {
    this.discHistoryId = dataProcessorState.getDiscHistoryId();
    this.discProcessId = dataProcessorState.getDiscProcessId();
    this.discProfileId = dataProcessorState.getDiscProfileId();
    
    this.moduleType = APFProductImplHandler.getProductType();
    this.discHandlerHook = dataProcessorState.getDiscHandlerHookImpl().getDiscHandlerHook();
    this.dataProcessor = APFDiscUtil.getDataProcessor(dataProcessorState);
    
    this.fileIdentifier = new AtomicLong(0);
    this.fileContainerIdentifier = new AtomicLong(0);
    
    this.bulkWriteCount = new AtomicLong(0);
    this.bulkWriteBatchSize = APFDiscUtil.getBulkWriteBatchSize(discHandlerHook);
  }
  
  @Override
  public void onInit() throws Exception
  {
    startTime = System.currentTimeMillis();
    
    initializeDataFileContainer();
    initializeDataFile();
    
    // Both files are opened before the processor is initialized, so onData always finds open
    // writers.
    dataProcessor.handleInitialization();
    
    LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, discProcessId, "Initialized discovery ranged data subscriber"));
  }

  @Override
  public void onData(Object data) throws Exception
  {
    List<String> transformedData = getTransformedData(data);
    writeToFile(transformedData);

    // Because the count is reset to 0 after each rollover, the modulo works as a plain "reached
    // the batch size" test; with batch 5, the fifth counted publication triggers rollover.
    if(bulkWriteCount.get() != 0 && bulkWriteCount.get() % bulkWriteBatchSize == 0)
    {
      flushAndCloseFile();
      // The name is recorded only after the detail file is closed, and the container is flushed so
      // the processor can read it.
      fileContainerWriter.println(this.fileName);
      flushFileContainer();
      
      // The next detail file opens before any container handling, so later onData calls have a
      // writer on every product type.
      initializeDataFile();
      
      if(moduleType == APFProductType.ON_PREM)
      {
        dataProcessor.processData(this.fileContainerName);
        closeFileContainer();
        
        initializeDataFileContainer();
      }
      bulkWriteCount.set(0);
    }
  }

  @Override
  public void onComplete() throws Exception
  {
    // The last detail file name is always recorded, even if it holds no lines, and the container
    // is processed unconditionally.
    flushAndCloseFile();
    fileContainerWriter.println(this.fileName);
    flushFileContainer();
    closeFileContainer();
    
    dataProcessor.processData(this.fileContainerName);
    
    dataProcessor.handleCompletion();
    
    LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, discProcessId, "Completed discovery ranged data subscription in {0} ms"), (System.currentTimeMillis() - startTime));
  }

  @Override
  public void onFailure()
  {
    // The container is flushed and closed without processing; only handleFailure is told of the
    // failure.
    flushAndCloseFile();
    flushFileContainer();
    closeFileContainer();
    
    dataProcessor.handleFailure();
  }

  @Override
  public void cleanup()
  {
    dataProcessor.handleCleanUp();
  }

  @SuppressWarnings("unchecked")
  private List<String> getTransformedData(Object data)
  {
    // Returns null for null data or data whose string form is empty; writeToFile counts that as
    // one publication toward the batch.
    if(data == null || data.toString().isEmpty())
    {
      return null;
    }
    
    if(discHandlerHook instanceof APFDiscHandlerHook.DataSubscriber)
    {
      return ((APFDiscHandlerHook.DataSubscriber) discHandlerHook).getTransformedData(data);
    }
    return Collections.singletonList(data.toString());
  }
  
  private void writeToFile(List<String> transformedData)
  {
    if(transformedData == null || transformedData.isEmpty())
    {
      bulkWriteCount.addAndGet(1); return;
    }
    
    for(String data : transformedData)
    {
      // An empty element counts once and stops the loop, so the list's remaining elements are not
      // written.
      if(data == null || data.isEmpty())
      {
        bulkWriteCount.addAndGet(1); return;
      }
      fileWriter.println(data);
    }
  }
  
  private void initializeDataFile() throws Exception
  {
    Long fileIdentifier = this.fileIdentifier.addAndGet(1);
    fileName = APFDiscFileUtil.getDataFetchFileName(discProcessId, discProfileId, fileIdentifier);
    fileWriter = new PrintWriter(APFDiscFileUtil.getFileWriter(fileName));
  }
  
  private void initializeDataFileContainer() throws Exception
  {
    Long fileContainerIdentifier = this.fileContainerIdentifier.addAndGet(1);
    fileContainerName = APFDiscFileUtil.getDataFetchContainerFileName(discProcessId, discProfileId, fileContainerIdentifier);
    fileContainerWriter = new PrintWriter(APFDiscFileUtil.getFileWriter(fileContainerName));
  }

  private void flushAndCloseFile()
  {
    if(fileWriter != null)
    {
      fileWriter.flush();
      fileWriter.close();
    }
  }
  
  private void flushFileContainer()
  {
    if(fileContainerWriter != null)
    {
      fileContainerWriter.flush();
    }
  }
  
  private void closeFileContainer()
  {
    if(fileContainerWriter != null)
    {
      fileContainerWriter.close();
    }
  }
}
