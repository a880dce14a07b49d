/*
 * Represents one storage block of a data repository: it holds the block's metadata (version,
 * status, time range, counts, sizes, zip password) and routes index work to a state object
 * supplied by a subclass. Records from a delimited file or from a JSON array of rows become Lucene
 * documents through getLucDocument. They are added to the current state's IndexWriter and can also
 * be appended to a gzip raw-data file. book and unbook, guarded by index_lock, let one caller
 * claim the block for indexing at a time and refuse claims once the block reaches the repository's
 * hot-block document threshold. changeStateTo swaps the state through the facade and then persists
 * it with updateStateFile.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.csvreader.CsvReader;
import com.glaforge.i18n.io.CharsetToolkit;
import com.calvodex.adap.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.adap.dataengine.commons.file.GzipUtil;
import com.calvodex.adap.dataengine.xnode.database.DBManager;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.util.BytesRef;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DRBlock {
  private String blockName = null;
  private int metaIndex;
  private DataRepository dataRepository = null;
  /**
   * Starts at CURRENT_VERSION but the constructor always overwrites it with the given version.
   */
  private int version = DRBlock.CURRENT_VERSION;
  private String status = null;
  private Long creationTime = 0L;

  /**
   * rangeFrom and rangeTo stay 0 until their setters are called; nothing in this class computes
   * them.
   */
  private Long rangeFrom = 0L;  //Min
  private Long rangeTo = 0L;  //Max

  /**
   * The plain and encrypted passwords are kept in step by their setters: setting either one
   * derives the other through CryptoUtil when the value is not blank.
   */
  private String zipPassword = null;
  private String encryptedZipPassword = null;

  private Boolean isMerged = false;

  private Integer docCount = 0;
  private Long size = 0L;
  private Long rawSize = 0L;

  //Versions
  public static final int VERSION_LEGACY_V1 = 1;
  public static final int VERSION_DE_V1 = 10;
  public static final int CURRENT_VERSION = VERSION_DE_V1;

  //Status
  public static final String DEFAULT_STATUS = "-";
  public static final String COLD_INDEX_NOT_DELETED_STATUS = "_COLD_INDEX_NOT_DELETED";
  public static final String DEFROST_INDEX_NOT_DELETED_STATUS = "_DEFROST_INDEX_NOT_DELETED";

  //DIRS
  public static final String LUC_INDEX_DIR = "luc-index";
  public static final String LUC_FACET_DIR = "luc-facet";
  public static final String RAW_DATA_DIR = "raw-data";
  public static final String RAW_GZ_FILE_NAME = "rawData.gz";

  public static final char INDEX_FILE_SPLIT_BY = '\t';
  public static final String INDEX_FILE_ENCODING = "UTF-8";

  public static final char RAW_GZ_SPLIT_BY = '\t';
  public static final String RAW_GZ_SPLIT_ENCODING = "UTF-8";


  private static final String UNIQUE_FIELD = "UNIQUE_FIELD";
  /**
   * Rebuilt from an empty string by every call of the three-argument getLucDocument, so it holds
   * the unique key of the last document built on this block.
   */
  private String uniqueFieldValue;


  /**
   * isIndexing is true between a successful book and the next unbook; isFull is the value cached
   * by the last isFull() call, which book reads without recomputing.
   */
  private boolean isIndexing = false;
  private boolean isFull = false;
  private String rawDataFilePath = null;


  // The thread safe lock object used to synchronize between the readers and the writer
  public final Object index_lock = new Object();
  public final Object index_reader_lock = new Object();


  private static final Logger LOGGER = LogManager.getLogger("DataRepository");

  /**
   * Throws NullPointerException when blockName, dataRepository or creationTime is null; status may
   * be null, and the range, counts and sizes keep their zero defaults.
   */
  protected DRBlock(DataRepository dataRepository, String blockName, int version, String status, Long creationTime, int metaIndex, boolean isNew) throws Exception {
    if (blockName == null || dataRepository == null || creationTime == null) {
      throw new NullPointerException("Trying to initailize DRBlock with blockName|dataRepository|creationTime's value as null!");
    }

    this.blockName = blockName;
    this.version = version;
    this.metaIndex = metaIndex;
    this.dataRepository = dataRepository;
    this.status = status;

    this.creationTime = creationTime;
  }

  public String blockName() {
    return blockName;
  }

  public void blockName(String blockName) {
    this.blockName = blockName;
  }

  public int version() {
    return version;
  }

  public void version(int version) {
    this.version = version;
  }

  /**
   * Delegates to the current action state, so the path can change after changeStateTo.
   */
  public String blockPath() {
    return currentBlockStateAction().blockPath();
  }

  public int metaIndex() {
    return metaIndex;
  }

  public void metaIndex(int metaIndex) {
    this.metaIndex = metaIndex;
  }

  public DataRepository dataRepository() {
    return dataRepository;
  }

  public void dataRepository(DataRepository dataRepository) {
    this.dataRepository = dataRepository;
  }

  public Long creationTime() {
    return creationTime;
  }

  public void creationTime(Long creationTime) {
    this.creationTime = creationTime;
  }

  public String zipPassword() {
    return this.zipPassword;
  }

  public String encryptedZipPassword() {
    return this.encryptedZipPassword;
  }

  /**
   * A null or blank password leaves the previously derived encrypted value in place.
   */
  protected void zipPassword(String zipPassword) {
    this.zipPassword = zipPassword;
    if (zipPassword != null && !zipPassword.trim().isEmpty()) {
      this.encryptedZipPassword = CryptoUtil.encrypt(zipPassword, 2);
    }
  }

  /**
   * A null or blank encrypted value leaves the previously decrypted password in place.
   */
  protected void encryptedZipPassword(String encryptedZipPassword) {
    this.encryptedZipPassword = encryptedZipPassword;
    if (encryptedZipPassword != null && !encryptedZipPassword.trim().isEmpty()) {
      this.zipPassword = CryptoUtil.decrypt(encryptedZipPassword, 2);
    }
  }

  public Boolean isMerged() {
    return this.isMerged;
  }

  protected void isMerged(Boolean isMerged) {
    this.isMerged = isMerged;
  }

  public String status() {
    return status;
  }

  public void status(String blockStatus) {
    this.status = blockStatus;
  }

  public Long rangeFrom() throws Exception {
    return this.rangeFrom;
  }

  public void rangeFrom(Long rangeFrom) {
    this.rangeFrom = rangeFrom;
  }

  public Long rangeTo() throws Exception {
    return this.rangeTo;
  }

  public void rangeTo(Long rangeTo) {
    this.rangeTo = rangeTo;
  }

  public Integer docCount() {
    return this.docCount;
  }

  public void docCount(Integer docCount) {
    this.docCount = docCount;
  }

  public Long size() {
    return this.size;
  }

  public void size(Long size) {
    this.size = size;
  }

  public Long rawSize() {
    return this.rawSize;
  }

  public void rawSize(Long rawSize) {
    this.rawSize = rawSize;
  }


  public String rawDataFilePath() {
    return rawDataFilePath;
  }

  public void rawDataFilePath(String rawDataFilePath) {
    this.rawDataFilePath = rawDataFilePath;
  }

  //Meta Info Functions

  public void logMetaInfo() {
    LOGGER.info("  -------------------------------");
    LOGGER.info("   BLOCK META INFO - " + blockName);
    LOGGER.info("   # DR Name : " + dataRepository.repositoryName());
    LOGGER.info("   # Version : " + version);
    LOGGER.info("   # Creation Time : " + creationTime);

    LOGGER.info("   # Block State : " + currentBlockStateAction().toString());
    LOGGER.info("   # Status : " + status);

    LOGGER.info("   # Range From : " + rangeFrom);
    LOGGER.info("   # Range To : " + rangeTo);

    LOGGER.info("   # Doc Count : " + docCount);
    LOGGER.info("   # Size : " + size);
    LOGGER.info("   # Raw Size : " + rawSize);
    LOGGER.info("  -------------------------------");
  }

  public void logMinMetaInfo() {
    LOGGER.info("BLOCK META INFO [BlockName : " + blockName + "] [Block State : " + currentBlockStateAction().toString() + "] [Range From : " + rangeFrom + "] [Range To : " + rangeTo + "] [Doc Count : " + docCount + "]");
  }

  //Index Write Lock
  public boolean book() {
    // Claims the block only when nobody holds it and it was not last seen as full; the check and
    // the set happen under index_lock so two callers cannot both get true.
    synchronized (this.index_lock) {
      if (this.isIndexing == true || this.isFull == true) {
        return false;
      }
      else {
        this.isIndexing = true;
        return true;
      }
    }
  }

  /**
   * Releases the claim and recomputes fullness, returning 1 when the block is now full and 0
   * otherwise.
   */
  public int unbook() throws Exception {
    synchronized (this.index_lock) {
      this.isIndexing = false;
      return this.isFull() ? 1 : 0;
    }
  }

  protected void updateToMetaFile(boolean isMain) throws Exception {
    // The store connection is closed by try-with-resources after the repository's persistence
    // handler has written this block; isMain is passed through unchanged.
    try (Connection conn = DBManager.getStoreConnection()) {
      //Calling persistence handler for the DR
      dataRepository().persistenceHandler().updateToMetaFile(conn, this, isMain);
    }
  }

  /**
   * With a threshold of 1000 and a doc count of 1000, the remainder is 0, so the block is full;
   * the result is also cached for book.
   */
  public boolean isFull() throws Exception {
    this.isFull = getRemainingIndexableDocCount() <= 0;
    return this.isFull;
  }

  public boolean isEmpty() throws Exception {
    return currentBlockStateAction().docCount() == 0;
  }

  /**
   * Goes negative when the state's doc count exceeds the repository threshold, which isFull still
   * treats as full.
   */
  public int getRemainingIndexableDocCount() throws Exception {
    return dataRepository().hotBlockThresholdDocCount() - currentBlockStateAction().docCount();
  }

  public void mergeIndex() throws Exception {
    currentBlockStateAction().mergeIndex();
  }

  public void commitIndex() throws Exception {
    currentBlockStateAction().commitIndexWriter();
  }

  //Block Actions
  public abstract void updateStateFile() throws Exception;

  //Block State
  protected abstract DRBlockState currentBlockStateAction();

  protected abstract DRBlockState currentBlockStateFacade();

  protected abstract DRBlockState blockState(State state);

  /**
   * Synchronized on the block so two transitions cannot interleave; if the facade's moveTo throws,
   * updateStateFile is not called and the state file is left unchanged.
   */
  public synchronized final DRBlockState changeStateTo(State toState) throws Exception {
    DRBlockState toBlockState = blockState(toState);

    currentBlockStateFacade().moveTo(toBlockState);

    this.updateStateFile();
    return toBlockState;
  }

  /**
   * Indexes the records of a delimited file into the current block state's index writer.
   * <p>
   * Takes Absolute File Name as a Parameter
   * <p>
   * 1. Io Read through each record
   * 2. Parse CSV and prepare a Lucene document
   * 3. Add Document record by record, optionally storing the raw data.
   * 4. Commit at the end when no hot block refresh interval is set.
   */
  public JSONObject addDataToIndex(String absFileName, Charset fileEncoding, char splitBy) throws Exception {
    // The response carries error_code, error_count, the zero-based numbers of failed records, the
    // loop time in milliseconds and the count of indexed documents.
    JSONObject jResponse = new JSONObject();
    int READ_BUF_SIZE = 4056;

    JSONArray errorLineList = new JSONArray();
    // The index field list fixes the expected column count; records of another length are padded
    // or cut to it before indexing.
    ArrayList<DRIndexField> fieldList = dataRepository().getIndexFields();
    dataRepository().getUniqueIndexFields();

    BufferedReader br = null;
    CsvReader csvReader = null;
    GzipUtil gzipUtil = new GzipUtil();
    GzipUtil.GzipCsvWriteHandle gzipCsvWriteHandle = null;


    // Fetched before any file is opened; a state that does not support writing throws
    // UnsupportedOperationException here.
    IndexWriter indexWriter = currentBlockStateAction().indexWriter();

    boolean storeRawData = dataRepository().storeRawData();

    try {
      // Lucene document object
      Document doc;
      String[] colVals = null;

      int errLineCount = 0;
      int indexedCount = 0;
      int lineNo = 0;

      //Reading File using Buffered Reader
      br = new BufferedReader(new InputStreamReader(new FileInputStream(absFileName), fileEncoding), READ_BUF_SIZE);
      csvReader = new CsvReader(br, splitBy);

      if (storeRawData) {
        // Raw rows go to rawDataFilePath() as tab-separated UTF-8, matching RAW_GZ_SPLIT_BY and
        // RAW_GZ_SPLIT_ENCODING.
        gzipCsvWriteHandle = gzipUtil.getGzipCsvWriteHandle(rawDataFilePath(), RAW_GZ_SPLIT_ENCODING, RAW_GZ_SPLIT_BY);
      }

      // Timing starts after the reader and raw handle are open, so index_process_time covers the
      // record loop and any commit.
      Long startTimeMillis = System.currentTimeMillis();

      //HandleShutdown here
      if (dataRepository.isStopping()) {
        // Shutdown is checked once before the loop, not between records; the finally block still
        // closes the reader and raw handle.
        throw new Exception("DataEngine XNode is shutting down!");
      }

      while (csvReader.readRecord()) {
        // A failing record is logged with its raw text, counted and its number recorded, and the
        // loop goes on with the next record.
        try {
          colVals = csvReader.getValues();

          // With 5 index fields, a 3-value record gets "-" at positions 3 and 4, and a 7-value
          // record is cut to its first 5 values.
          if (colVals.length != fieldList.size()) {
            colVals = fillMissingCols(colVals, fieldList.size());
          }

          //Create a new document for each record
          doc = getLucDocument(colVals, fieldList);

          //Add the document created above to the index using writer
          indexWriter.addDocument(doc);

          // Written only after addDocument succeeds, so a record that fails indexing is not stored
          // raw; the stored row is the padded or cut colVals.
          if (storeRawData) {
            gzipCsvWriteHandle.writeNext(colVals);
          }

          indexedCount++;
        } catch (Exception e) {
          LOGGER.error("Archive Index Parsing Exception[" + e.getMessage() + "] :: " + csvReader.getRawRecord());
          errLineCount++;
          errorLineList.put(lineNo);
        }

        // Incremented for every record, failed or not, so the error list numbers records from 0 in
        // file order.
        lineNo++;
      }

      // Commit after all documents are added when no refresh interval is set
      if (dataRepository.hotBlockRefreshInterval() == 0) {
        indexWriter.commit();
      }

      Long endTimeMillis = System.currentTimeMillis();

      // error_code is 0 whenever this point is reached; failures before the loop propagate as
      // exceptions instead of a response.
      jResponse.put("error_code", 0);
      jResponse.put("error_count", errLineCount);
      jResponse.put("error_line_list", errorLineList);
      jResponse.put("index_process_time", (endTimeMillis - startTimeMillis));
      jResponse.put("indexed_doc_count", indexedCount);
    } finally {
      if (csvReader != null) {
        //Closing Reader
        csvReader.close();
      }
      if (br != null) {
        //Closing Input Stream
        br.close();
      }
      if (gzipCsvWriteHandle != null) {
        //Closing Gzip CSV Handle
        gzipCsvWriteHandle.close();
      }
    }

    return jResponse;
  }

  /**
   * Each element of jDocList must be a JSONArray of column values; rows are not padded, so a row
   * shorter than a field's index fails with an index error and is reported in error_line_list.
   */
  public JSONObject addDataToIndex(JSONArray jDocList) throws Exception {
    JSONObject jResponse = new JSONObject();
    JSONArray errorLineList = new JSONArray();
    ArrayList<DRIndexField> fieldList = dataRepository().getIndexFields();
    dataRepository().getUniqueIndexFields();

    GzipUtil gzipUtil = new GzipUtil();
    GzipUtil.GzipCsvWriteHandle gzipCsvWriteHandle = null;


    IndexWriter indexWriter = currentBlockStateAction().indexWriter();

    boolean storeRawData = dataRepository().storeRawData();

    try {
      JSONArray jRow = null;
      int errLineCount = 0;
      int indexedCount = 0;
      int lineNo = 0;

      if (storeRawData) {
        gzipCsvWriteHandle = gzipUtil.getGzipCsvWriteHandle(rawDataFilePath(), RAW_GZ_SPLIT_ENCODING, RAW_GZ_SPLIT_BY);
      }

      Long startTimeMilis = System.currentTimeMillis();

      //HandleShutdown here
      if (dataRepository.isStopping()) {
        throw new Exception("DataEngine XNode is shutting down!");
      }

      for (int i = 0, totalDocs = jDocList.length(); i < totalDocs; i++) {
        try {
          jRow = jDocList.getJSONArray(i);

          int len = jRow.length();

          // Column values are copied into a String array so the same getLucDocument and raw writer
          // used for files can take them.
          String[] actualColStr = new String[len];

          for (int colIndex = 0; colIndex < len; colIndex++) {
            actualColStr[colIndex] = jRow.getString(colIndex);
          }

          //Create a new document for each row
          Document doc = getLucDocument(actualColStr, fieldList);

          //Add the document created above to the index using writer
          indexWriter.addDocument(doc);

          if (storeRawData) {
            // Stores the row exactly as received, with no padding or cutting.
            gzipCsvWriteHandle.writeNext(actualColStr);
          }

          indexedCount++;
        } catch (Exception e) {
          LOGGER.error("Archive Index Parsing Exception[" + e.getMessage() + "] :: " + String.valueOf(jRow));
          e.printStackTrace();
          errLineCount++;
          errorLineList.put(lineNo);
        }

        lineNo++;
      }

      // Commit after all documents are added when no refresh interval is set
      if (dataRepository.hotBlockRefreshInterval() == 0) {
        indexWriter.commit();
      }

      Long endTimeMillis = System.currentTimeMillis();

      jResponse.put("error_code", 0);
      jResponse.put("error_count", errLineCount);
      jResponse.put("error_line_list", errorLineList);
      jResponse.put("index_process_time", (endTimeMillis - startTimeMilis));
      jResponse.put("indexed_doc_count", indexedCount);
    } finally {
      if (gzipCsvWriteHandle != null) {
        //Closing Gzip CSV Handle
        gzipCsvWriteHandle.close();
      }
    }

    return jResponse;
  }

  public abstract boolean isOlderThan(int noDays) throws Exception;

  /**
   * creationTime is in seconds and is multiplied by 1000 for DateTime; a block created 36 hours
   * ago gives 1 whole day, so it is older than 1 day but not older than 2.
   */
  public boolean isCreationTimeOlderThan(int noDays) throws Exception {
    DateTime nowDate = DateTime.now();

    DateTime blockEndTime = new DateTime(this.creationTime() * 1000);
    int dayDiff = Days.daysBetween(blockEndTime, nowDate).getDays();

    return (dayDiff >= noDays);
  }

  /**
   * Besides the regular fields, builds a unique key by concatenating the raw values of the unique
   * fields with no separator, e.g. "12" and "x" give "12x". The key is added both as a sorted doc
   * value and as a stored string under UNIQUE_FIELD.
   */
  protected Document getLucDocument(String[] actualColStr, ArrayList<DRIndexField> uniqueFieldList, ArrayList<DRIndexField> lucArchFieldList) throws Exception {
    Document doc = null;
    doc = new Document();
    uniqueFieldValue = "";

    //Create fields according to datatype
    for (DRIndexField field : lucArchFieldList) {
      String fieldDataType = field.getDataType();
      String fieldVal = actualColStr[field.getFieldIndex()];

      // Null, blank and "-" values produce no fields; "-" is the padding written by
      // fillMissingCols, so a literal "-" in the data is not indexed either.
      if (fieldVal == null || fieldVal.trim().isEmpty() || fieldVal.equals(DRBlock.DEFAULT_STATUS)) {
        continue;
      }

      // The data type string selects the field factory, and one value may become several Lucene
      // fields, all of which are added.
      DRFieldDataType drFieldType = DRFieldDataType.get(fieldDataType);
      final List<Field> lucFields = drFieldType.createFields(field.getFieldName(), fieldVal,
                                                             true, field.hasDocValue(), true,
                                                             field.getAnalyzer().name());

      for (Field lucField : lucFields) {
        doc.add(lucField);
      }
    }

    for (DRIndexField indexField : uniqueFieldList) {
      // Unique values are taken raw from the row, including "-" placeholders, even when the
      // matching regular field was skipped above.
      uniqueFieldValue = uniqueFieldValue + actualColStr[indexField.getFieldIndex()];
    }

    doc.add(new SortedDocValuesField(UNIQUE_FIELD, new BytesRef(uniqueFieldValue)));
    doc.add(new StringField(UNIQUE_FIELD, uniqueFieldValue, Field.Store.YES));

    return doc;
  }

  /**
   * Static variant without the unique key, used by both addDataToIndex methods; a field index
   * beyond the row length throws ArrayIndexOutOfBoundsException.
   */
  protected static Document getLucDocument(String[] actualColStr, ArrayList<DRIndexField> lucArchFieldList) throws Exception {
    Document doc = null;
    doc = new Document();

    //Create fields according to datatype
    for (DRIndexField field : lucArchFieldList) {
      String fieldDataType = field.getDataType();
      String fieldVal = actualColStr[field.getFieldIndex()];

      if (fieldVal == null || fieldVal.trim().isEmpty() || fieldVal.equals(DRBlock.DEFAULT_STATUS)) {
        continue;
      }

      DRFieldDataType drFieldType = DRFieldDataType.get(fieldDataType);
      final List<Field> lucFields = drFieldType.createFields(field.getFieldName(), fieldVal,
                                                             true, field.hasDocValue(), true,
                                                             field.getAnalyzer().name());

      for (Field lucField : lucFields) {
        doc.add(lucField);
      }
    }

    return doc;
  }

  /**
   * Fills the missing columns with default value to prevent any index shift.
   * <p>
   * NOTE : Does not handle if the missing columns are in the middle.
   */
  protected static String[] fillMissingCols(String[] lineVals, int totalCols) {
    String[] aColStr = lineVals;
    String[] rColStr = new String[totalCols];

    int actualColLen = aColStr.length;
    int indexLen = totalCols;

    // Copies min(actual, total) values, replacing null or empty ones with "-"; e.g. ["a", "", "c"]
    // with totalCols 4 gives ["a", "-", "c", "-"].
    if (actualColLen < totalCols) {
      indexLen = actualColLen;
    }

    for (int i = 0; i < indexLen; i++) {
      if (aColStr[i] == null || aColStr[i].isEmpty()) {
        rColStr[i] = DRBlock.DEFAULT_STATUS;
      }
      else {
        rColStr[i] = aColStr[i];
      }
    }

    // Runs only when the input is shorter than totalCols; a longer input is cut by the first loop.
    for (int i = actualColLen; i < totalCols; i++) {
      rColStr[i] = DRBlock.DEFAULT_STATUS;
    }

    return rColStr;
  }

  protected Charset getEncoding(String fileName) throws Exception {
    Charset guessedCharset = null;
    // CharsetToolkit guesses the charset of the named file, passing a 4096-byte buffer length.
    guessedCharset = CharsetToolkit.guessEncoding(new File(fileName), 4096);
    return guessedCharset;
  }

  /**
   * Marker type for state keys; each subclass maps a key to its DRBlockState through blockState.
   */
  public interface State {
  }
}
