/*
 * Subscriber for the non-ranged discovery model: it writes each published item as lines into
 * numbered data-fetch files and passes finished files to the data processor. Each item is
 * transformed by the handler hook when the hook supports it. onInit must run first to start the
 * timer and initialize the processor. onData opens the first file lazily and, on on-premise
 * products, rolls over to a new file once the line count reaches the batch size. onComplete hands
 * over the last file and finishes the processor; writeCount and fileIdentifier are the shared
 * state tying rollover to file naming.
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

public class APFDiscCommonDataSubscriber implements APFDiscDataSubscriber
{
  private static final Logger LOGGER = Logger.getLogger(APFDiscCommonDataSubscriber.class.getName());
  
  private Long startTime;
  
  private final Long discHistoryId;
  private final Long discProcessId;
  private final Long discProfileId;
  
  private final APFProductType moduleType;
  private final APFDiscHandlerHook discHandlerHook;
  private final APFDiscDataProcessor dataProcessor;
  
  private String fileName;
  private PrintWriter fileWriter;
  
  /**
   * Lines written to the current file; reset to zero each time a new file is opened.
   */
  private final AtomicLong writeCount;
  /**
   * Starts at 0 and is incremented before use, so the first file gets identifier 1.
   */
  private final AtomicLong fileIdentifier;
  private final int writeBatchSize;
  
  public APFDiscCommonDataSubscriber(APFDiscDataProcessorState dataProcessorState) throws Exception
  {
    this.discHistoryId = dataProcessorState.getDiscHistoryId();
    this.discProcessId = dataProcessorState.getDiscProcessId();
    this.discProfileId = dataProcessorState.getDiscProfileId();
    
    this.moduleType = APFProductImplHandler.getProductType();
    this.discHandlerHook = dataProcessorState.getDiscHandlerHookImpl().getDiscHandlerHook();
    this.dataProcessor = APFDiscUtil.getDataProcessor(dataProcessorState);
    
    this.writeCount = new AtomicLong(0);
    this.fileIdentifier = new AtomicLong(0);
    this.writeBatchSize = APFDiscUtil.getWriteBatchSize(discHandlerHook);
  }
  
  @Override
  public void onInit() throws Exception
  {
    startTime = System.currentTimeMillis();
    dataProcessor.handleInitialization();
    
    LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, discProcessId, "Initialized discovery common data subscriber"));
  }

  @Override
  public void onData(Object data) throws Exception
  {
    // A zero count means no file has been opened yet, so no data file is created unless data
    // actually arrives.
    if(writeCount.get() == 0)
    {
      initializeDataFile();
    }
    
    // The check runs before writing, so a file can exceed the batch size by one transformed list:
    // with batch 1000 and 3 lines per item, the count reaches 1002 after 334 calls and the 335th
    // call rolls over. Other product types never roll over and keep everything in one file.
    if(writeCount.get() >= writeBatchSize && moduleType == APFProductType.ON_PREM)
    {
      String currentFileName = fileName;
      
      // The file is flushed and closed before processing so the processor reads its complete
      // contents.
      flushAndCloseFile();
      dataProcessor.processData(currentFileName);
      
      initializeDataFile();
    }
    
    List<String> transformedData = getTransformedData(data);
    writeToFile(transformedData);
  }

  @Override
  public void onComplete() throws Exception
  {
    // With nothing written no file is processed, but handleCompletion still runs.
    if(writeCount.get() != 0)
    {
      flushAndCloseFile();
      String currentFileName = fileName;
      dataProcessor.processData(currentFileName);
    }
    
    dataProcessor.handleCompletion();
    
    LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, discProcessId, "Completed discovery common data subscription in {0} ms"), (System.currentTimeMillis() - startTime));
  }

  @Override
  public void onFailure()
  {
    // Closes whichever file is open without calling processData, so partially written data is not
    // processed here.
    flushAndCloseFile();
    dataProcessor.handleFailure();
    
    LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, discProcessId,"Failure occurred in discovery data subscription"));

  }
  
  @Override
  public void cleanup()
  {
    dataProcessor.handleCleanUp();
  }
  
  /**
   * Initialize the data fetch file.
   * @throws Exception
   */
  private void initializeDataFile() throws Exception
  {
    // Resetting here makes the batch check in onData count lines per file rather than in total.
    writeCount.set(0);
    Long fileIdentifier = this.fileIdentifier.addAndGet(1);
    fileName = APFDiscFileUtil.getDataFetchFileName(discProcessId, discProfileId, fileIdentifier);
    fileWriter = new PrintWriter(APFDiscFileUtil.getFileWriter(fileName));
  }
  
  @SuppressWarnings("unchecked")
  private List<String> getTransformedData(Object data)
  {
    // A DataSubscriber hook may expand one item into several lines; otherwise the item becomes one
    // line via toString.
    if(discHandlerHook instanceof APFDiscHandlerHook.DataSubscriber)
    {
      return ((APFDiscHandlerHook.DataSubscriber) discHandlerHook).getTransformedData(data);
    }
    return Collections.singletonList(data.toString());
  }
  
  private void writeToFile(List<String> transformedData)
  {
    for(String data : transformedData)
    {
      fileWriter.println(data);
      writeCount.addAndGet(1);
    }
  }
  
  private void flushAndCloseFile()
  {
    if(fileWriter != null)
    {
      fileWriter.flush(); fileWriter.close();
    }
  }
}
